/*
 * One Room row per group member, carrying the key delivery state and optional sync fields.
 */
package ch.offgrid.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.serialization.Serializable

/**
 * The composite primary key allows each groupId and member pair only once, and member defaults to
 * 0.
 */
@Serializable
@Entity(tableName = "group_members", primaryKeys = ["groupId", "member"])
data class GroupMemberEntity(
    val groupId: Long,
    val member: Int = 0,
    val contactId: Long? = null,
    val nodeId: String = "",
    @ColumnInfo(defaultValue = "'none'") val keyState: String = KeyState.NONE,       // none | pending | queued | delivered | failed
    val syncRef: Int? = null,
    val syncSession: String? = null,
    val syncReason: String? = null,
)
