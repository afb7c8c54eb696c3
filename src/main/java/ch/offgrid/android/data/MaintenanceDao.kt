/*
 * Bulk wipe and bulk reload of the contacts, messages, groups and group member tables. replaceAll
 * uses both together as one unit. The settings table is not touched by either operation.
 */
package ch.offgrid.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MaintenanceDao {
    @Query("DELETE FROM contacts") suspend fun clearContacts()
    @Query("DELETE FROM messages") suspend fun clearMessages()
    @Query("DELETE FROM groups") suspend fun clearGroups()
    @Query("DELETE FROM group_members") suspend fun clearMembers()
    @Insert suspend fun insertContacts(items: List<ContactEntity>)
    @Insert suspend fun insertMessages(items: List<MessageEntity>)
    @Insert suspend fun insertGroups(items: List<GroupEntity>)
    @Insert suspend fun insertMembers(items: List<GroupMemberEntity>)

    /**
     * Deletes messages and group members before groups and contacts. As one Room transaction,
     * either all four tables are emptied or none are.
     */
    @Transaction
    suspend fun clearAll() {
        clearMessages()
        clearMembers()
        clearGroups()
        clearContacts()
    }

    /**
     * The nested clearAll joins this transaction, so a failing insert also rolls back the wipe and
     * leaves the old rows in place.
     */
    @Transaction
    suspend fun replaceAll(
        contacts: List<ContactEntity>,
        messages: List<MessageEntity>,
        groups: List<GroupEntity>,
        members: List<GroupMemberEntity>,
    ) {
        clearAll()
        insertContacts(contacts)
        insertGroups(groups)
        insertMembers(members)
        insertMessages(messages)
    }
}
