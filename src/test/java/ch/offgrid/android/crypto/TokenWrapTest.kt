/*
 * Round-trips a random 32-byte token through TokenWrap. wrap seals the token for a device's X25519
 * public key and returns the sealed bytes together with an app ephemeral public key. unwrap needs
 * that ephemeral key, the device's private key, the device id and the nonce to get the token back.
 * Each test instance draws fresh random token, nonce and key pair values.
 */
package ch.offgrid.android.crypto

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TokenWrapTest {
    private val token = OgCrypto.randomBytes(32)
    private val deviceId = OgCrypto.unhex("a1b2c3d4e5f6")
    private val nonce = OgCrypto.randomBytes(16)
    private val devicePrivate = OgCrypto.x25519PrivateKey()
    private val devicePub = OgCrypto.x25519PublicKey(devicePrivate)

    @Test fun deviceUnwrapsWhatTheAppWrapped() {
        val w = TokenWrap.wrap(token, deviceId, devicePub, nonce)
        assertEquals(TokenWrap.WRAPPED_SIZE, w.wrapped.size)
        assertArrayEquals(token, TokenWrap.unwrap(w.wrapped, deviceId, devicePrivate, w.appEphPub, nonce))
    }

    /**
     * One input is changed at a time: another private key, the RESET purpose instead of the
     * default one, and a device id one byte off. Each change is refused with an AEAD tag failure
     * rather than with wrong plaintext.
     */
    @Test fun wrongKeyOrPurposeOrDeviceIsRefused() {
        val w = TokenWrap.wrap(token, deviceId, devicePub, nonce)
        assertThrows(AEADBadTagException::class.java) {
            TokenWrap.unwrap(w.wrapped, deviceId, OgCrypto.x25519PrivateKey(), w.appEphPub, nonce)
        }
        assertThrows(AEADBadTagException::class.java) {
            TokenWrap.unwrap(w.wrapped, deviceId, devicePrivate, w.appEphPub, nonce, WrapPurpose.RESET)
        }
        assertThrows(AEADBadTagException::class.java) {
            TokenWrap.unwrap(w.wrapped, OgCrypto.unhex("a1b2c3d4e5f7"), devicePrivate, w.appEphPub, nonce)
        }
        // A token cut to 31 bytes is rejected with IllegalArgumentException instead of being
        // wrapped.
        assertThrows(IllegalArgumentException::class.java) { TokenWrap.wrap(token.copyOf(31), deviceId, devicePub, nonce) }
    }
}
