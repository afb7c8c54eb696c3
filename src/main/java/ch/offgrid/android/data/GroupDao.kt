/*
 * Room data access for groups and their member rows. Groups are inserted, updated, read by row id
 * or by device id plus device group id, and watched as Flows. Member rows are picked by group, by
 * sync reference within a session, or by keyState. replaceMembers calls deleteMembers and then
 * putMembers in one transaction, so readers never see a half-replaced member set.
 */
package ch.offgrid.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    /**
     * Returns the new row id. The default conflict strategy aborts, so a second group with the
     * same deviceId and deviceGroupId throws.
     */
    @Insert
    suspend fun insert(group: GroupEntity): Long

    @Update
    suspend fun update(group: GroupEntity)

    /**
     * Newest first. The Flow emits again whenever the groups table changes.
     */
    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    suspend fun all(): List<GroupEntity>

    /**
     * Emits null while no row has this id, for example after delete.
     */
    @Query("SELECT * FROM groups WHERE id = :id")
    fun observe(id: Long): Flow<GroupEntity?>

    @Query("SELECT * FROM groups WHERE id = :id")
    suspend fun byId(id: Long): GroupEntity?

    @Query("SELECT * FROM groups WHERE deviceId = :deviceId AND deviceGroupId = :groupId")
    suspend fun byDeviceGroup(deviceId: String, groupId: Int): GroupEntity?

    /** Member row matching a sync reference within a session. */
    @Query("SELECT * FROM group_members WHERE syncRef = :ref AND syncSession = :session LIMIT 1")
    suspend fun bySyncRef(ref: Int, session: String): GroupMemberEntity?

    /** Pending syncs with a ref, in the groups of [deviceId]. */
    @Query("SELECT m.* FROM group_members m JOIN groups g ON g.id = m.groupId WHERE m.keyState = 'pending' AND m.syncRef IS NOT NULL AND g.deviceId = :deviceId")
    suspend fun openSyncs(deviceId: String): List<GroupMemberEntity>

    /**
     * On a key conflict, SQLite drops the old row and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMembers(members: List<GroupMemberEntity>)

    @Query("SELECT * FROM group_members")
    suspend fun allMembers(): List<GroupMemberEntity>

    @Query("SELECT * FROM group_members")
    fun observeMembers(): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    suspend fun membersOf(groupId: Long): List<GroupMemberEntity>

    @Query(
        "SELECT * FROM group_members WHERE keyState IN ('queued','outbox')"
    )
    /**
     * Covers members of every group and device, unlike openSyncs.
     */
    suspend fun queuedSyncs(): List<GroupMemberEntity>

    @Update
    suspend fun updateMember(member: GroupMemberEntity)

    /** Replaces all member rows of a group with the given ones, in one transaction. */
    @Transaction
    suspend fun replaceMembers(groupId: Long, members: List<GroupMemberEntity>) {
        // Deleting first drops members absent from the new list, which the REPLACE insert alone
        // would keep.
        deleteMembers(groupId)
        putMembers(members)
    }

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun deleteMembers(groupId: Long)

    @Query("DELETE FROM groups WHERE id = :id")
    suspend fun delete(id: Long)
}
