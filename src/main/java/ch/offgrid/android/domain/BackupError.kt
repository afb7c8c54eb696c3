/*
 * Failure kinds carried by BackupException: wrong password, invalid file and failed write.
 */
package ch.offgrid.android.domain

enum class BackupError {
    WRONG_PASSWORD,
    INVALID_FILE,
    WRITE_FAILED,
}
