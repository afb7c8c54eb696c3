/*
 * Asks app.messaging to remove one member from a group and passes back its Result unchanged.
 */
package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.GroupMemberEntity

class GroupMemberRemoval(private val app: AppContainer, private val groupId: Long, private val member: GroupMemberEntity) {
    suspend operator fun invoke(): Result<Unit> {
        // The member's member field is what identifies them to removeMember.
        return app.messaging.removeMember(groupId, member.member)
    }
}
