/*
 * Describes one stored message as a Room row in the table "messages", and makes it serializable
 * with kotlinx.serialization. Most fields are nullable with null defaults, so a row can leave out
 * values it lacks. Only direction, kind, status and sentAt must always be given.
 */
package ch.offgrid.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room assign the key on insert. The SQL default of 0 on deliveredOffline stores
 * false wherever an insert gives no value for that column.
 */
@Serializable @Entity(tableName = "messages") data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactId: Long? = null,
    val groupId: Long? = null,
    val direction: String,
    val kind: String,
    val text: String = "",
    val lat: Double? = null, val lon: Double? = null, val accuracyM: Int? = null, val ageS: Int? = null,
    val status: Int,
    val failReason: String? = null,
    val msgRef: Int? = null,
    val refSession: String? = null,
    val ctr: Int? = null,
    val senderContactId: Long? = null,
    val senderName: String? = null,
    val senderNodeId: String? = null,
    val rssi: Int? = null, val snr: Double? = null, val hops: Int? = null,
    val retry: Int? = null, val rttMs: Int? = null, val compressed: Boolean? = null,
    val bytesOnAir: Int? = null, val airtimeMs: Int? = null, val deviceState: String? = null,
    @ColumnInfo(defaultValue = "0") val deliveredOffline: Boolean = false,
    val peerReaction: String? = null,
    val sentAt: Long,
    val readAt: Long? = null,
)
