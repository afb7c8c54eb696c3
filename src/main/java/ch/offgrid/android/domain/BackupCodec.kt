package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto

import javax.crypto.AEADBadTagException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlinx.serialization.json.Json

/**
 * Password-protected backup files: PBKDF2-SHA256 key derivation and AES-256-GCM over the
 * JSON-encoded backup data. A wrong password shows up as a GCM tag failure.
 */
object BackupCodec {
    /** Minimum password length for a backup. */
    const val MIN_PASSWORD = 8

    /**
     * With encodeDefaults, the format, v and kdf defaults are written into the file that decrypt
     * later checks. ignoreUnknownKeys lets extra fields through.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encrypt(data: BackupData, password: String, iterations: Int = BackupFile.ITERATIONS): String {
        // A fresh salt and IV for every file keep two backups under the same password from sharing
        // a key and nonce.
        val salt = OgCrypto.randomBytes(16)
        val iv = OgCrypto.randomBytes(12)
        val key = deriveKey(password, salt, iterations)
        val sealed = OgCrypto.aesGcmEncrypt(key, iv, json.encodeToString(BackupData.serializer(), data).toByteArray())
        val file = BackupFile(
            iter = iterations, salt = OgCrypto.b64(salt), iv = OgCrypto.b64(iv),
            data = OgCrypto.b64(sealed),
        )
        return json.encodeToString(BackupFile.serializer(), file)
    }

    /** @throws BackupException (WRONG_PASSWORD: GCM tag failure; INVALID_FILE: anything else). */
    fun decrypt(text: String, password: String): BackupData {
        val file = runCatching { json.decodeFromString(BackupFile.serializer(), text) }.getOrNull()
        // The iteration bound caps the PBKDF2 work a file can demand, and keeps zero or negative
        // counts away from PBEKeySpec.
        if (file == null || file.format != "offgrid-backup" || file.v != 1
            || file.kdf != "pbkdf2-sha256" || file.iter !in 1..10_000_000
        ) throw BackupException(BackupError.INVALID_FILE)
        val sealed = try {
            val sealedBytes = OgCrypto.unb64(file.data)
            // The GCM tag alone is 16 bytes; anything shorter is corrupt, so the key
            // derivation is skipped.
            if (sealedBytes.size < 16) throw BackupException(BackupError.INVALID_FILE)
            OgCrypto.aesGcmDecrypt(
                deriveKey(password, OgCrypto.unb64(file.salt), file.iter),
                OgCrypto.unb64(file.iv), sealedBytes,
            )
        } catch (_: AEADBadTagException) {
            throw BackupException(BackupError.WRONG_PASSWORD)
        } catch (_: IllegalArgumentException) {
            // Argument failures while decoding or deriving mean a corrupt file, never a wrong
            // password.
            throw BackupException(BackupError.INVALID_FILE)
        }
        val backup = runCatching {
            // encrypt wrote UTF-8, and String(bytes) uses the platform default, which is UTF-8 on
            // Android.
            json.decodeFromString(BackupData.serializer(), String(sealed))
        }.getOrNull()
        // A payload that decrypts but lacks the data format marker is still rejected.
        if (backup == null || backup.format != "offgrid-backup-data")
            throw BackupException(BackupError.INVALID_FILE)
        return backup
    }

    private fun deriveKey(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
        spec.clearPassword() // PBEKeySpec keeps its own copy of the char[]
        return encoded
    }
}
