package ch.offgrid.android.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.XECPrivateKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The crypto primitives, on the platform's own providers. X25519 keys are raw 32-byte arrays
 * (the private scalar and the public u-coordinate, both little-endian as in RFC 7748).
 */
object OgCrypto {
    private val random = SecureRandom()

    /** Standard base64 with padding; [unb64] throws IllegalArgumentException on bad input. */
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Lowercase hex. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    fun unhex(text: String): ByteArray {
        require(text.length % 2 == 0) { "odd hex length" }
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** HKDF (RFC 5869) with HMAC-SHA256: extract with [salt], expand with [info] to [len] bytes. */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        val out = ByteArray(len)
        var block = ByteArray(0)
        var done = 0
        var counter = 1
        while (done < len) {
            block = hmac(prk, block + info + byteArrayOf(counter++.toByte()))
            val n = minOf(block.size, len - done)
            System.arraycopy(block, 0, out, done, n)
            done += n
        }
        return out
    }

    /** AES-GCM with a 128-bit tag; the result is ciphertext ‖ tag. */
    fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, data: ByteArray, aad: ByteArray? = null): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(data)

    /** Throws javax.crypto.AEADBadTagException when the key, iv, aad or data do not match. */
    fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray, aad: ByteArray? = null): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, iv, aad).doFinal(data)

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray?): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            if (aad != null) updateAAD(aad)
        }

    /** A fresh X25519 private key, 32 raw bytes. */
    fun x25519PrivateKey(): ByteArray =
        (KeyPairGenerator.getInstance("X25519").generateKeyPair().private as XECPrivateKey).scalar.get()

    /** The public key of [privateKey]: X25519 of the scalar with the base point u = 9. */
    fun x25519PublicKey(privateKey: ByteArray): ByteArray = x25519(privateKey, BigInteger.valueOf(9))

    fun x25519Shared(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        require(publicKey.size == 32) { "X25519 public key must be 32 bytes" }
        // RFC 7748: little-endian u-coordinate with the top bit masked.
        val le = publicKey.reversedArray()
        le[0] = (le[0].toInt() and 0x7F).toByte()
        return x25519(privateKey, BigInteger(1, le))
    }

    private fun x25519(privateKey: ByteArray, u: BigInteger): ByteArray {
        require(privateKey.size == 32) { "X25519 private key must be 32 bytes" }
        val factory = KeyFactory.getInstance("X25519")
        val priv = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey))
        val pub = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, u))
        return KeyAgreement.getInstance("X25519").run {
            init(priv)
            doPhase(pub, true)
            generateSecret()
        }
    }

    /** A short node id: the first two bytes of SHA-256(pub) as 4 uppercase hex digits. */
    fun nodeId(pub: ByteArray): String = hex(sha256(pub).copyOf(2)).uppercase()

    /**
     * A safety number both sides compute alike: SHA-256 over the two public keys in sorted order,
     * shown as four groups of five digits.
     */
    fun fingerprint(myPub: ByteArray, peerPub: ByteArray): String {
        val (a, b) = if (compare(myPub, peerPub) <= 0) myPub to peerPub else peerPub to myPub
        val digest = sha256(a + b)
        return (0 until 4).joinToString(" ") { i ->
            val v = BigInteger(1, digest.copyOfRange(i * 4, i * 4 + 4)).toLong() % 100_000
            v.toString().padStart(5, '0')
        }
    }

    private fun compare(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }
}
