package ch.offgrid.android.link

/** The transport could not be opened; [error] tells why. */
class LinkOpenException(val error: OpenError, message: String? = null) :
    Exception(message ?: error.name)
