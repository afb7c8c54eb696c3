package ch.offgrid.android.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * ASCII encoding fixes the label bytes regardless of the platform default charset.
 */
private val TOKEN_LABEL = "og-unlock-v1".toByteArray(Charsets.US_ASCII)

/**
 * The app's unlock tokens: HMAC-SHA256 over [TOKEN_LABEL] and the device id, under a key made once
 * per install in the Android keystore, so each (install, device id) gets its own fixed 32 bytes.
 */
class KeystoreUnlockTokenSource(private val alias: String = "og-unlock-key") : UnlockTokenSource {

    override fun token(deviceId: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(key())
            update(TOKEN_LABEL)
            doFinal(deviceId)
        }

    /** The install's key, made on first use; it never leaves the keystore. */
    @Synchronized
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build())
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
    }
}
