package ch.offgrid.android.link.sim

import kotlinx.serialization.Serializable

/**
 * A simulated Link peer with its own key material, signal readings and an optional position.
 * `replies` defaults to empty and `lat`/`lon` to null when absent from the serialized form.
 */
@Serializable
data class VirtualPeer(
    val publicKey: String,
    val privateKey: String,
    val salt: String,
    val name: String,
    val rssi: Int,
    val snr: Double,
    val scansBack: Boolean,
    val inRange: Boolean,
    val replies: List<String> = emptyList(),
    val lat: Double? = null,
    val lon: Double? = null
)
