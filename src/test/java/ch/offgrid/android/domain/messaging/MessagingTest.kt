/*
 * Runs Messaging end to end against the simulated antenna. It covers contacts and groups synced on
 * ready, queued texts that are split and delivered, failure and retry, received texts with
 * reactions and read marks, location messages, renaming and deleting contacts, group key sync,
 * membership changes, and antenna reset and wipe. The simulator, link, manager and Messaging are
 * all lazy, so a test can change timing before first use. connect makes Messaging the manager's
 * listener before connecting and blocks until the state is ready.
 */
package ch.offgrid.android.domain.messaging

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.crypto.KeystoreUnlockTokenSource
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.domain.AntennaManager
import ch.offgrid.android.domain.GeoFix
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.domain.Messaging
import ch.offgrid.android.domain.ResetResult
import ch.offgrid.android.domain.Settings
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.sim.SimFlashStore
import ch.offgrid.android.link.sim.SimTiming
import ch.offgrid.android.link.sim.SimulatedHeltec
import ch.offgrid.android.link.sim.SimulatedLink
import ch.offgrid.android.link.str
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The messaging jobs against the simulated antenna, with Messaging joined to AntennaManager as
 * AppContainer joins them (Messaging is the antenna's listener). The simulated radio runs on
 * short timings.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * SupervisorJob keeps one failed job from cancelling the others that share the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OffGridDatabase::class.java).build()
    private val settings = Settings(db.settings(), scope)
    /** The simulated radio's timing; a test may change it before the first [connect]. */
    private var timing = SimTiming(firstTxMs = 20, ackWaitMs = 100, retryMs = 50, retries = 1, parkMs = 600, groupSyncMs = 50)
    /**
     * timing is read when the simulator is first used. A change after the first connect has no
     * effect.
     */
    private val sim by lazy {
        SimulatedHeltec(SimFlashStore(File.createTempFile("sim-heltec", ".json").also { it.delete() }), scope, timing = timing)
    }
    private val simLink by lazy { SimulatedLink(sim) }
    /**
     * The link factory always returns the same simLink, so a reconnect reuses it.
     */
    private val antenna by lazy { AntennaManager(scope, { simLink }, KeystoreUnlockTokenSource(), settings) }
    /**
     * onIncoming runs on the scope's threads while the test reads the list, hence a thread-safe
     * list.
     */
    private val incoming = CopyOnWriteArrayList<MessageEntity>()
    private val messaging by lazy {
        Messaging(db, antenna, scope, settings, onIncoming = { incoming += it })
    }

    /** The messages handed to onIncoming, once there is one: it is called after the row is stored. */
    private suspend fun heard(): List<MessageEntity> = withTimeout(20_000) { while (incoming.isEmpty()) delay(10); incoming }

    @After fun tearDown() {
        scope.cancel()
        db.close()
    }

    /**
     * Waits up to 20 s for the first value that passes test.
     */
    private fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(test) } }

    private fun connect() {
        // The listener is set before connecting, so the onReady sync reaches Messaging.
        antenna.listener = messaging
        antenna.connect()
        antenna.state.await { it.ready }
    }

    /** Pairs a new virtual peer on the antenna, as DemoData does; returns the device's contact. */
    private suspend fun pairOnAntenna(name: String): JsonObject {
        antenna.call("pair.begin")
        // The virtual peer gets rssi -90, which a later test finds as the contact's lastRssi.
        return antenna.call("pair.complete", buildJsonObject { put("qr", sim.addVirtualPeer(name = name, rssi = -90)) }).obj("contact")!!
    }

    /**
     * Pairs on the antenna, then stores the returned device contact locally and gives back its
     * local id.
     */
    private suspend fun pair(name: String): Long = messaging.upsertFromDevice(antenna.state.value.deviceId!!, pairOnAntenna(name), false)

    /**
     * The antenna's slot number for the contact, which the simulator's peer calls expect.
     */
    private suspend fun slot(contactId: Long) = db.contacts().byId(contactId)!!.deviceContactId

    private fun thread(contactId: Long, test: (List<MessageEntity>) -> Boolean) = messaging.messages(contactId).await(test)

    @Test
    fun onReadyContactsAndGroupsAreSyncedAndTheQueuedOutboxIsSplitAndDelivered() = runBlocking<Unit> {
        connect()
        // Pairing only on the antenna leaves nothing stored locally. Reconnecting lets the onReady
        // sync pull in the contact and the group.
        val slot = pairOnAntenna("Anna Meier").int_("contact_id")!!
        antenna.call("group.create", buildJsonObject { put("name", "Tour"); putJsonArray("members") { add(JsonPrimitive(slot)) } })
        antenna.disconnect()
        connect()
        val anna = messaging.contacts.await { it.isNotEmpty() }.single()
        assertEquals("Anna Meier", anna.displayName)
        val member = messaging.members.await { it.isNotEmpty() }.single()
        assertEquals(anna.id, member.contactId)
        assertEquals("Tour", db.groups().byId(member.groupId)!!.name)

        antenna.disconnect()
        antenna.state.await { !it.ready }
        // At 106 UTF-8 bytes (ü takes two) the text exceeds 83, so it is queued as two parts cut
        // at a space.
        val text = "Wir sind bei der Hütte und kommen in etwa zwanzig Minuten. Wartest du dort oben beim Gipfelkreuz auf uns?"
        // The antenna is not ready, so both parts stay queued with status 0.
        messaging.sendText(anna.id, text)
        val queued = thread(anna.id) { it.size == 2 }
        assertTrue(queued.all { it.status == 0 && MessageLimits.utf8Bytes(it.text) <= 83 })
        assertEquals(text, queued.joinToString(" ") { it.text })

        connect()
        val sent = thread(anna.id) { m -> m.size == 2 && m.all { it.status == 3 } }
        // Once delivered, msgRef is cleared and a round-trip time is recorded.
        assertTrue(sent.all { it.msgRef == null && it.rttMs != null })
    }

    @Test
    fun aTextToAPeerOutOfRangeFailsAndARetryDeliversIt() = runBlocking<Unit> {
        connect()
        val mia = pair("Mia Frei")
        sim.setPeerInRange(slot(mia), false)
        messaging.sendText(mia, "Wir starten morgen um 7 Uhr.")
        // With the peer out of range, the message goes through status 5 before it fails with
        // reason timeout.
        thread(mia) { it.singleOrNull()?.status == 5 }
        val failed = thread(mia) { it.single().status == 4 }.single()
        assertEquals("timeout", failed.failReason)

        sim.setPeerInRange(slot(mia), true)
        messaging.retry(failed.id)
        val delivered = thread(mia) { it.single().status == 3 }.single()
        assertNull(delivered.failReason)
        // A retry reuses the same row: failReason is cleared and the original sentAt is kept.
        assertEquals(failed.sentAt, delivered.sentAt)
    }

    @Test
    fun aReceivedTextIsStoredCountedAsUnreadReactedToAndMarkedRead() = runBlocking<Unit> {
        connect()
        val luca = pair("Luca Bernasconi")
        sim.peerSays(slot(luca), "Basislager erreicht.")
        val received = thread(luca) { it.isNotEmpty() }.single()
        // onIncoming is handed the same row that was stored.
        assertEquals(listOf(received), heard())
        assertEquals("in", received.direction)
        assertEquals("Basislager erreicht.", received.text)
        // The contact's lastRssi takes the -90 given when the peer was added.
        assertEquals(-90, db.contacts().byId(luca)!!.lastRssi)
        assertEquals(1, messaging.conversations.await { it.isNotEmpty() }.single().unread)

        messaging.react(received, "👍")
        thread(luca) { it.single().peerReaction == "👍" }
        // Passing null removes the reaction again.
        messaging.react(received, null)
        thread(luca) { it.single().peerReaction == null }

        messaging.markRead(luca)
        messaging.conversations.await { it.single().unread == 0 }
    }

    @Test
    fun aLocationIsSentAsAGeoMessage() = runBlocking<Unit> {
        connect()
        val anna = pair("Anna Meier")
        messaging.sendLocation(anna, GeoFix(47.05812, 8.31998, 12, System.currentTimeMillis() - 37_000))
        val geo = thread(anna) { it.singleOrNull()?.status == 3 }.single()
        assertEquals("geo", geo.kind)
        assertEquals(47.05812, geo.lat!!, 0.0)
        assertEquals(8.31998, geo.lon!!, 0.0)
        // The fix is 37 s old when sent. The upper bound of 40 allows for time spent in the test.
        assertTrue(geo.ageS!! in 37..40)
    }

    @Test
    fun aContactIsRenamedAndDeletedHereAndOnTheAntenna() = runBlocking<Unit> {
        connect()
        val anna = pair("Anna")
        messaging.sendText(anna, "Hallo")
        thread(anna) { it.isNotEmpty() }
        // The names are trimmed, and a blank last name is stored as null.
        messaging.renameContact(anna, "  Anna Meier ", "Anna", " ")
        with(db.contacts().byId(anna)!!) {
            assertEquals("Anna Meier", displayName)
            assertEquals("Anna", firstName)
            assertNull(lastName)
        }
        // Lists the antenna's contacts, so the rename and the delete can be checked there too.
        val onAntenna = suspend { antenna.call("contact.list", buildJsonObject { put("offset", 0); put("limit", 10) })["contacts"] as JsonArray }
        assertEquals("Anna Meier", (onAntenna().single() as JsonObject).str("name"))

        // Deleting a contact also removes its messages and its entry on the antenna.
        messaging.deleteContact(anna)
        assertNull(db.contacts().byId(anna))
        assertTrue(db.messages().all().isEmpty())
        assertTrue(onAntenna().isEmpty())
    }

    @Test
    fun aGroupIsCreatedKeysSyncAndMessagesGoOutAndComeIn() = runBlocking<Unit> {
        connect()
        val anna = pair("Anna Meier")
        val luca = pair("Luca Bernasconi")
        // The group name is trimmed before it is stored.
        val group = messaging.createGroup(" Gipfeltour ", listOf(anna, luca)).getOrThrow()
        assertEquals("Gipfeltour", db.groups().byId(group)!!.name)
        val members = messaging.members.await { m -> m.size == 2 && m.all { it.keyState == "delivered" } }
        assertEquals(setOf(anna, luca), members.map { it.contactId }.toSet())

        val lucaMember = members.first { it.contactId == luca }.member
        messaging.resendKey(group, lucaMember)
        // The two waits catch the key state first leaving delivered, then returning to it, for the
        // member whose key was resent.
        messaging.members.await { m -> m.first { it.member == lucaMember }.keyState != "delivered" }
        messaging.members.await { m -> m.first { it.member == lucaMember }.keyState == "delivered" }

        messaging.sendGroupText(group, "Treffpunkt ist die Hütte.")
        // The outgoing group text is open once it carries a msgRef, with status 1.
        val out = messaging.groupMessages(group).await { it.singleOrNull()?.msgRef != null }.single()
        assertEquals(1, out.status)

        // The simulator addresses the group by its device group id and the sender by its member
        // number.
        sim.memberSays(db.groups().byId(group)!!.deviceGroupId, lucaMember, "Ja, bin in 30 Minuten dort.")
        val heard = messaging.groupMessages(group).await { it.size == 2 }.last()
        // The sender's name and local contact id are resolved from the group member who spoke.
        assertEquals("Luca Bernasconi", heard.senderName)
        assertEquals(luca, heard.senderContactId)
        assertEquals(heard, heard().single())
        messaging.markGroupRead(group)
        messaging.conversations.await { c -> c.first { it.group != null }.unread == 0 }
    }

    @Test
    fun groupMembersAreRemovedAndAddedAndTheGroupIsDeleted() = runBlocking<Unit> {
        connect()
        val anna = pair("Anna Meier")
        val luca = pair("Luca Bernasconi")
        val mia = pair("Mia Frei")
        val group = messaging.createGroup("Tour", listOf(anna, luca)).getOrThrow()
        val luca1 = messaging.members.await { it.size == 2 }.first { it.contactId == luca }

        // Luca is removed first and then added back together with Mia.
        messaging.removeMember(group, luca1.member).getOrThrow()
        assertEquals(listOf(anna), db.groups().membersOf(group).map { it.contactId })
        messaging.addMembers(group, listOf(mia, luca)).getOrThrow()
        assertEquals(setOf(anna, luca, mia), db.groups().membersOf(group).map { it.contactId }.toSet())
        // After the two membership changes the group's epoch is 3.
        assertEquals(3, db.groups().byId(group)!!.epoch)
        messaging.members.await { m -> m.size == 3 && m.all { it.keyState == "delivered" } }

        messaging.sendGroupText(group, "Tschüss")
        messaging.groupMessages(group).await { it.isNotEmpty() }
        // Deleting the group removes its members and messages locally and the group on the
        // antenna.
        messaging.deleteGroup(group).getOrThrow()
        assertNull(db.groups().byId(group))
        assertTrue(db.groups().membersOf(group).isEmpty() && db.messages().all().isEmpty())
        assertTrue((antenna.call("group.list")["groups"] as JsonArray).isEmpty())
    }

    @Test
    fun resetAntennaUnpairsContactsAndDeleteAllWipesEverything() = runBlocking<Unit> {
        // A 60 s ack wait keeps the text at status 2, still waiting for an ack, when the reset
        // comes.
        timing = SimTiming(firstTxMs = 20, ackWaitMs = 60_000)
        connect()
        val anna = pair("Anna Meier")
        messaging.sendText(anna, "Bist du da?")
        thread(anna) { it.singleOrNull()?.status == 2 }

        assertEquals(ResetResult.DONE, messaging.resetAntenna())
        // The reset closes the pending text as failed.
        thread(anna) { it.single().status == 4 }
        with(db.contacts().byId(anna)!!) {
            assertEquals("unpaired", state)
            // The contact is kept but marked unpaired, with its slot set to 0.
            assertEquals(0, deviceContactId)
        }
        // The reset leaves a repair_notice flag of "1", and the antenna is ready again afterwards.
        assertEquals("1", settings.get("repair_notice"))
        assertTrue(antenna.state.value.ready)

        assertEquals(ResetResult.DONE, messaging.deleteAll())
        assertTrue(db.contacts().all().isEmpty() && db.messages().all().isEmpty())
        // deleteAll empties contacts and messages and removes the repair notice too.
        assertNull(settings.get("repair_notice"))
    }
}
