/*
 * Room schema migrations from version 1 up to 4, each running raw SQL on the open database.
 */
package ch.offgrid.android.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN refSession TEXT")
        // Existing outgoing direct messages that have no msgRef and are still device-queued or
        // sent are marked FAILED with reason 'lost'.
        db.execSQL(
            "UPDATE messages SET status = ${MessageStatus.FAILED}, failReason = 'lost' " +
                "WHERE direction = 'out' AND groupId IS NULL AND msgRef IS NULL " +
                "AND status IN (${MessageStatus.DEVICE_QUEUED}, ${MessageStatus.SENT})",
        )
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        listOf(
            "snr REAL", "hops INTEGER", "retry INTEGER",
            "rttMs INTEGER", "compressed INTEGER", "bytesOnAir INTEGER", "airtimeMs INTEGER",
            "deviceState TEXT", "deliveredOffline INTEGER NOT NULL DEFAULT 0",
        ).forEach { db.execSQL("ALTER TABLE messages ADD COLUMN $it") }
    }
}

/**
 * Adds group identity columns with defaults for existing rows. Then rebuilds group_members with a
 * composite key of groupId plus a per-group member number.
 */
val MIGRATION_3_4_SQL = listOf(
    "ALTER TABLE groups ADD COLUMN gid TEXT NOT NULL DEFAULT ''",
    "ALTER TABLE groups ADD COLUMN epoch INTEGER NOT NULL DEFAULT 1",
    "ALTER TABLE groups ADD COLUMN owner INTEGER NOT NULL DEFAULT 1",
    "ALTER TABLE messages ADD COLUMN senderNodeId TEXT",
    "CREATE TABLE IF NOT EXISTS group_members_v4 (`groupId` INTEGER NOT NULL, `member` INTEGER NOT NULL, " +
        "`contactId` INTEGER, `nodeId` TEXT NOT NULL, `keyState` TEXT NOT NULL DEFAULT 'none', " +
        "`syncRef` INTEGER, `syncSession` TEXT, `syncReason` TEXT, PRIMARY KEY(`groupId`, `member`))",
    "INSERT INTO group_members_v4 (groupId, member, contactId, nodeId) SELECT m.groupId, " +
        "(SELECT COUNT(*) FROM group_members o WHERE o.groupId = m.groupId AND o.contactId <= m.contactId), " +
        "m.contactId, COALESCE((SELECT c.nodeId FROM contacts c WHERE c.id = m.contactId), '') FROM group_members m",
    "DROP TABLE group_members",
    "ALTER TABLE group_members_v4 RENAME TO group_members",
)

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MIGRATION_3_4_SQL.forEach { db.execSQL(it) }
    }
}
