/*
 * Wraps a BackupError as an exception whose message is the enum constant's name.
 */
package ch.offgrid.android.domain

class BackupException(val error: BackupError) : Exception(error.name)
