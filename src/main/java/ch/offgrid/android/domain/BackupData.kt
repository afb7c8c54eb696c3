/*
 * Serializable backup snapshot of contacts, messages, groups with their members, the display name
 * and an optional unlock transfer.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input and then take those defaults.
 */
@Serializable
data class BackupData(
    val format: String = DATA_FORMAT,
    val v: Int = 1,
    val createdAt: Long,
    val displayName: String?,
    val contacts: List<ContactEntity>,
    val messages: List<MessageEntity>,
    val groups: List<GroupEntity> = emptyList(),
    val groupMembers: List<GroupMemberEntity> = emptyList(),
    val unlock: UnlockTransfer? = null,
) {
    companion object {
        /**
         * Default format tag given to new instances.
         */
        const val DATA_FORMAT = "offgrid-backup-data"
    }
}
