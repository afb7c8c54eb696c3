package ch.offgrid.android.link

/** A request line would exceed the line limit. */
class LineTooLongException(bytes: Int) : IllegalArgumentException("line is $bytes bytes, max is $MAX_LINE_BYTES")
