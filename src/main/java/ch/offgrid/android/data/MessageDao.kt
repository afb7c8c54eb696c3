/*
 * Room queries over the messages table: single lookups by id or message reference, queues of local
 * and open outgoing direct messages, live Flow views per contact, group or overall, unread counts,
 * and bulk read marking and deletion. A null groupId marks a direct message. Direction 'out' or
 * 'in' separates sent from received.
 */
package ch.offgrid.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert
    suspend fun insert(message: MessageEntity): Long

    @Update
    suspend fun update(message: MessageEntity)

    /**
     * Returns the newest outgoing direct message to this contact with this reference that is not
     * FAILED. Its fail reason must be null, or be neither of the two listed texts and not start
     * with 'Mesh: displaced:'.
     */
    @Query("SELECT * FROM messages WHERE direction = 'out' AND groupId IS NULL AND contactId = :contactId AND msgRef = :ref AND (failReason IS NULL OR (failReason NOT IN ('Geräteübertragung auf Mesh bestätigt', 'wahrscheinlich verloren') AND failReason NOT LIKE 'Mesh: displaced:%')) AND status != ${MessageStatus.FAILED} ORDER BY id DESC LIMIT 1")
    suspend fun ownByRef(contactId: Long, ref: Int): MessageEntity?

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun byId(id: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE direction = 'out' AND groupId IS NULL AND msgRef = :ref AND refSession = :session ORDER BY id DESC LIMIT 1")
    suspend fun byMsgRef(ref: Int, session: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE status = ${MessageStatus.LOCAL_QUEUED} ORDER BY id")
    suspend fun localQueue(): List<MessageEntity>

    /**
     * Statuses 1 and 2 are DEVICE_QUEUED and SENT. Rows with a null status also count as still
     * open.
     */
    @Query("SELECT * FROM messages WHERE direction = 'out' AND groupId IS NULL AND (status IS NULL OR status IN (1, 2)) ORDER BY id")
    suspend fun openOutgoing(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE groupId = :groupId ORDER BY id")
    fun observeForGroup(groupId: Long): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE id = :id")
    fun observe(id: Long): Flow<MessageEntity?>

    @Query("SELECT * FROM messages WHERE contactId = :contactId AND groupId IS NULL ORDER BY id")
    fun observeForContact(contactId: Long): Flow<List<MessageEntity>>

    /**
     * Counts incoming unread rows, giving one UnreadCount for each distinct contactId and groupId
     * pair.
     */
    @Query("SELECT contactId, groupId, COUNT(*) AS n FROM messages WHERE readAt IS NULL AND direction = 'in' GROUP BY contactId, groupId")
    fun observeUnread(): Flow<List<UnreadCount>>

    /**
     * Only rows that are still unread get the timestamp, so earlier read times are kept.
     */
    @Query("UPDATE messages SET readAt = :at WHERE contactId = :contactId AND groupId IS NULL AND direction = 'in' AND readAt IS NULL")
    suspend fun markContactRead(contactId: Long, at: Long)

    @Query("UPDATE messages SET readAt = :at WHERE groupId = :groupId AND direction = 'in' AND readAt IS NULL")
    suspend fun markGroupRead(groupId: Long, at: Long)

    @Query("UPDATE messages SET peerReaction = :emoji WHERE id = :id")
    suspend fun setReaction(id: Long, emoji: String?)

    @Query("SELECT * FROM messages")
    suspend fun all(): List<MessageEntity>

    @Query("DELETE FROM messages WHERE contactId = :contactId")
    suspend fun deleteForContact(contactId: Long)

    @Query("DELETE FROM messages WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: Long)

    @Query("SELECT * FROM messages ORDER BY id DESC LIMIT 200")
    fun observeLatest(): Flow<List<MessageEntity>>

    @Query("SELECT COUNT(*) FROM messages")
    fun observeCount(): Flow<Int>
}
