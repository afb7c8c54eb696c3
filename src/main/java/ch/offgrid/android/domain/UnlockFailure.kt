package ch.offgrid.android.domain

/** An unlock that failed with [error]; [code] is the raw failure code, if one was given. */
internal class UnlockFailure(val error: AntennaError, val code: String?) : Exception(code ?: error.name)
