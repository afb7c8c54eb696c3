package ch.offgrid.android.crypto

/**
 * Result of a token wrap: the app's ephemeral X25519 public key and the
 * wrapped blob iv(12) ‖ ct ‖ tag = 60 bytes.
 */
data class WrappedToken(
    val appEphPub: ByteArray,
    val wrapped: ByteArray,
)
