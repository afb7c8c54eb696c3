package ch.offgrid.android.link

/** Structured error carried by a failed response. */
data class LinkError(val code: String, val message: String?, val field: String?)
