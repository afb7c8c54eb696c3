/*
 * Pairs a member number with a node id and an optional contact id.
 */
package ch.offgrid.android.link.sim

import kotlinx.serialization.Serializable

@Serializable
data class SimGroupMember(
    val member: Int,
    val nodeId: String,
    val contactId: Int? = null,
)
