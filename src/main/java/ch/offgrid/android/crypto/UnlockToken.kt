package ch.offgrid.android.crypto

/**
 * ASCII encoding fixes the label bytes regardless of the platform default charset.
 */
private val TOKEN_LABEL = "og-unlock-v1".toByteArray(Charsets.US_ASCII)
