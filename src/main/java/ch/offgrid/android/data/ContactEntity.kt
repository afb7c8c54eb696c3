/*
 * Defines one row of the Room table contacts, which kotlinx.serialization can also encode and
 * decode.
 */
package ch.offgrid.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Leaving id at 0 lets Room assign a new key on insert; the nullable fields default to null.
 */
@Serializable
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceId: String,
    val deviceContactId: Int,
    val displayName: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val nodeId: String,
    val publicKey: String,
    val fingerprint: String,
    val state: String,
    val lastRssi: Int? = null,
    val lastSnr: Double? = null,
    val lastSeenAt: Long? = null,
    val createdAt: Long,
)
