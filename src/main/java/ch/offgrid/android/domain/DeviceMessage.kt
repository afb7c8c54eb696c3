package ch.offgrid.android.domain

/** Eine Statusmeldung des Geräts zu einer Nachricht (ref) */
data class DeviceMessage(
    val ref: Int,
    val state: String,
    val reason: String? = null,
    val ctr: Int? = null,
    val retry: Int? = null,
)
