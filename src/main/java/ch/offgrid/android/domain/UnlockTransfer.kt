package ch.offgrid.android.domain

import kotlinx.serialization.Serializable

/** Serializable unlock payload: the target device id and its token. */
@Serializable
data class UnlockTransfer(val deviceId: String, val token: String)
