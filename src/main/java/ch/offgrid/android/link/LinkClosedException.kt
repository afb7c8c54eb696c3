/*
 * Exception with the fixed message "link closed", wrapping an optional underlying cause.
 */
package ch.offgrid.android.link

/**
 * A null cause means the link was closed cleanly.
 */
class LinkClosedException(cause: Throwable? = null) : Exception("link closed", cause)
