package ch.offgrid.android.link.sim

import kotlinx.serialization.Serializable

// Contact record as kept in the simulated flash.
@Serializable
data class SimContact(
    val contactId: Int,
    val name: String,
    val nodeId: String,
    val publicKey: String,
    val state: String,
    val fingerprint: String,
    val txCtr: Int = 0,
    val rxHighestCtr: Int? = null,
    val lastRssi: Int? = null,
    val lastSnr: Double? = null,
)
