package ch.offgrid.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * One row per device and device group id pair; inserting another aborts.
 */
@Serializable
@Entity(
    tableName = "groups",
    indices = [Index(value = ["deviceId", "deviceGroupId"], unique = true)],
)
/**
 * An id of 0 lets Room generate the key.
 */
data class GroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Id of the device this group belongs to. */
    val deviceId: String,
    /** Group id as assigned on the device. */
    val deviceGroupId: Int,
    val name: String,
    val createdAt: Long,
    /** Protocol group id; empty when not set. */
    @ColumnInfo(defaultValue = "''") val gid: String = "",
    /** Membership generation. */
    @ColumnInfo(defaultValue = "1") val epoch: Int = 1,
    /** Whether this phone is the owner of the group. */
    @ColumnInfo(defaultValue = "1") val owner: Boolean = true,
)
