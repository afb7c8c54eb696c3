/*
 * Builds a version-1 database by hand with raw SQL, then opens it through Room with the three
 * migrations to version 4. It checks that contacts, messages, groups, group members and settings
 * survive, and that the columns added later get the expected values. The sample rows include a
 * group member (contact 9) with no matching contact row. user_version is set to 1, so Room runs
 * every migration from 1 upward.
 */
package ch.offgrid.android.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationsTest {
    /** Version 1: the version 4 tables less what MIGRATION_1_2 .. MIGRATION_3_4 add or rebuild. */
    private val v1 = listOf(
        "CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, deviceId TEXT NOT NULL, " +
            "deviceContactId INTEGER NOT NULL, displayName TEXT NOT NULL, firstName TEXT, lastName TEXT, nodeId TEXT NOT NULL, " +
            "publicKey TEXT NOT NULL, fingerprint TEXT NOT NULL, state TEXT NOT NULL, lastRssi INTEGER, lastSnr REAL, " +
            "lastSeenAt INTEGER, createdAt INTEGER NOT NULL)",
        "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, contactId INTEGER, groupId INTEGER, " +
            "direction TEXT NOT NULL, kind TEXT NOT NULL, text TEXT NOT NULL, lat REAL, lon REAL, accuracyM INTEGER, " +
            "ageS INTEGER, status INTEGER NOT NULL, failReason TEXT, msgRef INTEGER, ctr INTEGER, senderContactId INTEGER, " +
            "senderName TEXT, rssi INTEGER, peerReaction TEXT, sentAt INTEGER NOT NULL, readAt INTEGER)",
        "CREATE TABLE groups (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, deviceId TEXT NOT NULL, " +
            "deviceGroupId INTEGER NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL)",
        "CREATE UNIQUE INDEX index_groups_deviceId_deviceGroupId ON groups (deviceId, deviceGroupId)",
        "CREATE TABLE group_members (groupId INTEGER NOT NULL, contactId INTEGER NOT NULL, PRIMARY KEY(groupId, contactId))",
        "CREATE TABLE settings (`key` TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(`key`))",
        "INSERT INTO contacts VALUES (7, 'dev', 2, 'Anna', NULL, NULL, 'n7', 'pk7', 'fp', 'active', -90, 5.5, 10, 1)",
        "INSERT INTO contacts VALUES (3, 'dev', 1, 'Bert', NULL, NULL, 'n3', 'pk3', 'fp', 'active', NULL, NULL, NULL, 1)",
        "INSERT INTO messages (id, contactId, direction, kind, text, status, sentAt) VALUES (1, 7, 'out', 'text', 'hi', 2, 100)",
        "INSERT INTO messages (id, contactId, direction, kind, text, status, msgRef, sentAt) VALUES (2, 7, 'out', 'text', 'yo', 1, 4, 101)",
        "INSERT INTO groups VALUES (1, 'dev', 1, 'G', 5)",
        "INSERT INTO group_members VALUES (1, 7), (1, 3), (1, 9)",
        "INSERT INTO settings VALUES ('display_name', 'Me')",
        "PRAGMA user_version = 1",
    )

    @Test fun version1MigratedTo4KeepsItsRows() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Any file left from an earlier run is deleted, so the raw SQL always builds the version-1
        // schema from nothing.
        val file = context.getDatabasePath("v1.db").apply { parentFile?.mkdirs(); delete() }
        // The raw handle is closed by use before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { raw -> v1.forEach(raw::execSQL) }
        // Room opens the file on first access, so the migrations run on the first DAO call below.
        val db = Room.databaseBuilder(context, OffGridDatabase::class.java, file.absolutePath)
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).allowMainThreadQueries().build()
        try {
            // The order is by name, not by id: Anna has id 7 and Bert id 3.
            assertEquals(listOf("Anna", "Bert"), db.contacts().all().map { it.displayName })
            // The first two rows are taken in id order: 'hi' with status 2 and no msgRef, then
            // 'yo' with status 1 and msgRef 4.
            val (lost, open) = db.messages().all()
            // An open direct message without msgRef is closed as failed; one with a ref stays open.
            assertEquals(MessageStatus.FAILED to "lost", lost.status to lost.failReason)
            assertEquals(listOf(open), db.messages().openOutgoing())
            // deliveredOffline did not exist in version 1 and comes out false on the migrated row.
            assertEquals(false, open.deliveredOffline)
            val group = db.groups().byId(1)!!
            // The version-1 group gains an empty gid, epoch 1 and owner true.
            assertEquals(Triple("", 1, true), Triple(group.gid, group.epoch, group.owner))
            // Members are ranked by contactId; a missing contact leaves nodeId empty.
            assertEquals(
                listOf(Triple(1, 3L, "n3"), Triple(2, 7L, "n7"), Triple(3, 9L, "")),
                db.groups().membersOf(1).sortedBy { it.member }.map { Triple(it.member, it.contactId, it.nodeId) },
            )
            // Migrated members start with key state NONE.
            assertEquals(KeyState.NONE, db.groups().membersOf(1).first().keyState)
            // The settings row passes through the migrations unchanged.
            assertEquals("Me", db.settings().get("display_name"))
        } finally {
            db.close()
        }
    }
}
