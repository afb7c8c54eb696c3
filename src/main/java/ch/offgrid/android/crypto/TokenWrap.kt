/*
 * Encrypts a 32-byte unlock token for one session and decrypts it on the other side. wrap combines
 * the app's ephemeral X25519 private key with the device's ephemeral public key, and unwrap
 * combines the device's private key with the app's public key. Both sides feed that shared secret,
 * the nonce, the purpose label and the device id into wrapKey, so they reach the same AES-GCM key
 * only when all four agree. The device id is also the AES-GCM associated data.
 */
package ch.offgrid.android.crypto

/** Per-session unlock token wrap, covering both the app and the device side
 * so it works with random keys. Wrapped form: iv (12) ‖ ct+tag (48) = 60 bytes,
 * sent alongside app_eph_pub (32). */
object TokenWrap {
    /**
     * 12-byte iv plus 32-byte encrypted token plus 16-byte tag.
     */
    const val WRAPPED_SIZE = 60

    fun wrap(
        token: ByteArray,
        deviceId: ByteArray,
        deviceEphPub: ByteArray,
        nonce: ByteArray,
        purpose: WrapPurpose = WrapPurpose.UNLOCK,
        appEphPrivate: ByteArray = OgCrypto.x25519PrivateKey(),
        iv: ByteArray = OgCrypto.randomBytes(12),
    ): WrappedToken {
        require(token.size == 32) { "unlock token must be 32 bytes" }
        require(deviceId.size == 6) { "device_id must be 6 bytes" }
        require(nonce.size == 16) { "session nonce must be 16 bytes" }
        val shared = OgCrypto.x25519Shared(appEphPrivate, deviceEphPub)
        val key = wrapKey(shared, nonce, deviceId, purpose)
        val ct = OgCrypto.aesGcmEncrypt(key, iv, token, deviceId)
        return WrappedToken(OgCrypto.x25519PublicKey(appEphPrivate), iv + ct)
    }

    fun unwrap(
        wrapped: ByteArray,
        deviceId: ByteArray,
        deviceEphPrivate: ByteArray,
        appEphPub: ByteArray,
        nonce: ByteArray,
        purpose: WrapPurpose = WrapPurpose.UNLOCK,
    ): ByteArray {
        require(wrapped.size == WRAPPED_SIZE) { "wrapped token must be $WRAPPED_SIZE bytes" }
        val shared = OgCrypto.x25519Shared(deviceEphPrivate, appEphPub)
        val key = wrapKey(shared, nonce, deviceId, purpose)
        val iv = wrapped.copyOfRange(0, 12)
        val ct = wrapped.copyOfRange(12, wrapped.size)
        return OgCrypto.aesGcmDecrypt(key, iv, ct, deviceId)
    }

    private fun wrapKey(shared: ByteArray, nonce: ByteArray, deviceId: ByteArray, purpose: WrapPurpose): ByteArray =
        OgCrypto.hkdfSha256(shared, nonce, purpose.label + deviceId, 32)
}
