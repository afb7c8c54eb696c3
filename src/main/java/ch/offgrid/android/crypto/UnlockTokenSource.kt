package ch.offgrid.android.crypto

/**
 * Source of the 32-byte unlock token for a given device id.
 */
fun interface UnlockTokenSource {
    /**
     * The result must be 32 bytes; TokenWrap.wrap rejects any other size.
     */
    fun token(deviceId: ByteArray): ByteArray
}
