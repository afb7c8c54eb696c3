package ch.offgrid.android.link

/** A command exceeded its deadline. */
class LinkTimeoutException(val cmd: String) : Exception("$cmd timed out")
