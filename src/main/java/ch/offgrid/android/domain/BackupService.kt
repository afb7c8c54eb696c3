package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.OffGridDatabase
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Portable, password-encrypted export/import. */
class BackupService(private val db: OffGridDatabase, private val settings: Settings, private val antenna: AntennaManager) {

    /** Reads the stored data off the main thread; writes nothing.
     *  Returns encrypted .ogx text to write anywhere. */
    suspend fun export(password: String, now: Long = System.currentTimeMillis()): String
        = withContext(Dispatchers.Default) {
        val contacts = db.contacts().all()
        // May be null; then the first contact's id is used, and with no contacts either the backup
        // carries no unlock.
        val myDeviceId = antenna.state.value.deviceId
        // Bind the export to this device's id, or else to the first contact's,
        // so the import can install the matching transfer token.
        val boundDeviceId = myDeviceId
            ?: contacts.firstOrNull()?.deviceId
        val data = BackupData(
            createdAt = now,
            displayName = settings.get("display_name"),
            contacts = contacts, messages = db.messages().all(),
            groups = db.groups().all(), groupMembers = db.groups().allMembers(),
            unlock = boundDeviceId?.let { UnlockTransfer(it, OgCrypto.b64(antenna.tokenFor(it))) },
        )
        BackupCodec.encrypt(data, password)
    }

    /**
     * Decrypts a backup, replaces the stored data with it, restores the display
     * name and any transfer token, then reconnects the antenna.
     */
    suspend fun `import`(text: String, password: String) {
        // Nothing is written until decryption succeeds, so a failure here leaves the stored data
        // untouched.
        val data = withContext(Dispatchers.Default) { BackupCodec.decrypt(text, password) }
        // Renumber member indexes of groups that list a member more than once.
        val members = uniqueMemberIndexes(data.groupMembers)
        // Gets the renumbered members rather than data.groupMembers, so a group with a repeated
        // member is stored with indexes 1..n.
        db.maintenance().replaceAll(data.contacts, data.messages, data.groups, members)
        data.displayName?.let { settings.put("display_name", it) }
        // Set even when the backup has no display name.
        settings.put("onboarded", "true")
        // Install the transfer token the export was bound to, if any.
        data.unlock?.let { u ->
            settings.put("transfer_token", u.token)
            settings.put("transfer_device", u.deviceId)
        }
        // Identity changed → start a fresh discovery/session under it.
        antenna.disconnect(); antenna.connect()
    }

    companion object {
        /** Suggested filename for the export picker. */
        fun fileName(now: Long): String =
            "offgrid-backup-${Instant.ofEpochMilli(now).atZone(Formats.ZONE).toLocalDate()}.ogx"

        /**
         * For any group that lists the same member more than once, renumber its
         * entries 1..n in their current order; other groups are kept as they are.
         */
        internal fun uniqueMemberIndexes(members: List<GroupMemberEntity>): List<GroupMemberEntity> =
            members.groupBy { it.groupId }.values.flatMap { inGroup ->
                if (inGroup.map { it.member }.distinct().size == inGroup.size) {
                    inGroup                       // no duplicate members: keep numbering
                } else {
                    // A group listing one member twice keeps both entries; only the index changes,
                    // e.g. indexes 3, 5, 7 for members A, B, A become 1, 2, 3.
                    inGroup.mapIndexed { i, m -> m.copy(member = i + 1) }
                }
            }
    }
}
