/*
 * Serializable backup envelope where format, version, KDF label and iteration count default to the
 * companion constants, while salt, iv and data have no defaults and must be given.
 */
package ch.offgrid.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** On-disk envelope of a backup. */
@Serializable
data class BackupFile(
    @SerialName("format") val format: String = FILE_FORMAT,
    @SerialName("v") val v: Int = 1,
    @SerialName("kdf") val kdf: String = KDF,
    @SerialName("iter") val iter: Int = ITERATIONS,
    @SerialName("salt") val salt: String,
    @SerialName("iv") val iv: String,
    @SerialName("data") val data: String,
) {
    companion object {
        const val FILE_FORMAT = "offgrid-backup"
        const val KDF = "pbkdf2-sha256"
        /**
         * Only a default, so a decoded file keeps whatever iter value it stores.
         */
        const val ITERATIONS = 210_000
    }
}
