/*
 * Room data-access interface for the contacts table. The Flow-returning queries emit again
 * whenever the table changes, while the suspend functions read or write once. List queries sort by
 * displayName, and single-row lookups return null when no row matches.
 */
package ch.offgrid.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY displayName")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun observe(id: Long): Flow<ContactEntity?>

    @Query("SELECT * FROM contacts ORDER BY displayName")
    suspend fun all(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun byId(id: Long): ContactEntity?

    @Query("SELECT * FROM contacts WHERE publicKey = :publicKey")
    suspend fun byPublicKey(publicKey: String): ContactEntity?

    /** Looks up the contact stored in the given slot of a device. */
    @Query("SELECT * FROM contacts WHERE deviceId = :deviceId AND deviceContactId = :slot")
    suspend fun bySlot(deviceId: String, slot: Int): ContactEntity?

    @Insert
    suspend fun insert(contact: ContactEntity): Long

    @Update
    suspend fun update(contact: ContactEntity)

    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun delete(id: Long)
}
