/*
 * Holds a group's identifiers, epoch, ownership flag, own member number and member list as
 * serializable data.
 */
package ch.offgrid.android.link.sim

import kotlinx.serialization.Serializable

@Serializable
data class SimGroup(
    val groupId: Int,
    val gid: String,
    val name: String,
    val epoch: Int,
    val owner: Boolean,
    val ownMember: Int,
    val members: List<SimGroupMember>,
    val ownerContactId: Int? = null,
    val txCtr: Int = 0,
)
