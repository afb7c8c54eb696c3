package ch.offgrid.android.link.sim

import kotlinx.serialization.Serializable

/**
 * Persistent state for one simulated device.
 */
@Serializable
data class SimFlash(
    val deviceId: String,
    val provisioned: Boolean = false,
    val vaultSalt: String? = null,
    val vaultCheck: String? = null,
    val identityPrivate: String? = null,
    val name: String? = null,
    val contacts: List<SimContact> = emptyList(),
    val groups: List<SimGroup> = emptyList(),
    val peers: List<VirtualPeer> = emptyList(),
    // Node config
    val freqMhz: Double = 869.525,
    val sf: Int = 9,
    val bwKhz: Double = 125.0,
    val txPowerDbm: Int = 14,
    val lockTimeoutS: Int = 15,
    val textCodec: String = "raw",
    val ignoreNodes: List<String> = emptyList(),
    val hopDefault: Int = 3,
    val relayEnabled: Boolean = true,
    val relayWhenLocked: Boolean = false,
    val retries: Int = 3,
    val cadEnabled: Boolean = true,
)
