/*
 * Runs SimulatedHeltec through SimulatedLink and a real LinkClient, as the app does, and checks
 * the device protocol end to end. The protocol steps are hello and token wrapping, provision, lock
 * and unlock with a rate limit, pairing, direct and group messages with retries, factory reset,
 * and reloading the flash file. The device clock is the test scheduler's virtual time and its
 * coroutines run in backgroundScope, so timers of seconds pass instantly. Each test gets a fresh
 * temporary folder, so the flash file starts out absent.
 */
package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.TokenWrap
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The simulated antenna driven the way the app drives it: SimulatedLink, then LinkClient on the session. */
class SimulatedHeltecTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A 32-byte token holding 0 to 31. Provisioning stores it, and unlock and reset must present
     * it again.
     */
    private val token = ByteArray(32) { it.toByte() }
    /**
     * A getter giving the same path each time, so a second open within one test reads what the
     * first device wrote.
     */
    private val file get() = File(tmp.root, "sim-heltec.json")

    /**
     * Keeps the device handle for simulation-only controls such as peers and range, next to the
     * client that speaks the protocol.
     */
    private class Antenna(val device: SimulatedHeltec, val client: LinkClient)

    /**
     * The device reads time from testScheduler.currentTime, so its retry and hold-off timers
     * follow virtual time.
     */
    private suspend fun TestScope.open(timing: SimTiming = SimTiming()): Antenna {
        val device = SimulatedHeltec(SimFlashStore(file), backgroundScope, { testScheduler.currentTime }, timing)
        val link = SimulatedLink(device)
        // find returns the single simulated device, and open gives the session the client works
        // on.
        return Antenna(device, LinkClient(link.open(link.find()!!), backgroundScope))
    }

    /** sys.hello, then [cmd] with the token wrapped against that hello's session. */
    private suspend fun LinkClient.auth(
        cmd: String, token: ByteArray, purpose: WrapPurpose = WrapPurpose.UNLOCK,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject {
        // Each hello gives a fresh device ephemeral key and nonce. The wrap binds the token to
        // device_id, that key, that nonce and the purpose, so it is valid for one attempt only.
        val hello = call("sys.hello")
        val session = hello.obj("session")!!
        val w = TokenWrap.wrap(
            token, OgCrypto.unhex(hello.str("device_id")!!),
            OgCrypto.unb64(session.str("device_eph_pub")!!), OgCrypto.unb64(session.str("nonce")!!), purpose,
        )
        // extra runs after the wrap fields are put, so callers add fields such as name or confirm.
        return call(cmd, buildJsonObject {
            put("app_eph_pub", OgCrypto.b64(w.appEphPub)); put("wrapped_token", OgCrypto.b64(w.wrapped)); extra()
        })
    }

    /**
     * Events of other names, or that fail match, are consumed and thrown away. The 60 s limit is
     * virtual time and turns a missing event into a failure instead of a hang.
     */
    private suspend fun LinkClient.next(name: String, match: (JsonObject) -> Boolean = { true }): JsonObject =
        withTimeout(60_000) {
            var e = events.receive()
            while (e.name != name || !match(e.data)) e = events.receive()
            e.data
        }

    /**
     * Gives the error code of a refused command or null on success. Other exceptions still reach
     * the test.
     */
    private suspend fun code(block: suspend () -> Unit): String? =
        try { block(); null } catch (e: LinkCommandException) { e.error.code }

    private suspend fun Antenna.provisioned(): Antenna = apply { client.auth("sec.provision", token) { put("name", "Base") } }

    /**
     * addVirtualPeer returns the peer's QR code. pair.begin must come before pair.complete, and
     * the new contact_id is returned.
     */
    private suspend fun Antenna.pair(name: String, reply: List<String> = emptyList()): Int {
        val qr = device.addVirtualPeer(name, rssi = -80, reply = reply)
        client.call("pair.begin")
        return client.call("pair.complete", buildJsonObject { put("qr", qr) }).obj("contact")!!.int("contact_id")!!
    }

    private fun text(to: Int, text: String) = buildJsonObject { put("to", to); put("type", "text"); put("text", text) }

    @Test
    fun helloThenProvisionAndUnlockWithWrappedToken() = runTest {
        val a = open()
        // The first event after opening is the power-on boot.
        assertEquals("power_on", a.client.next("sys.boot").str("reset_reason"))
        assertEquals("unprovisioned", a.client.call("sys.hello").str("state"))
        // Provisioning moves the device straight to unlocked, without a separate unlock.
        val opened = a.client.auth("sec.provision", token) { put("name", "Base") }
        assertEquals("unlocked", opened.str("state"))
        assertEquals("Base", opened.str("name"))
        assertEquals("provision", a.client.next("sec.state").str("reason"))
        // A second provision is refused even with the same token.
        assertEquals("E_ALREADY_PROVISIONED", code { a.client.auth("sec.provision", token) })

        a.client.call("sec.lock")
        assertEquals("E_LOCKED", code { a.client.call("id.get") })
        assertEquals("unlocked", a.client.auth("sec.unlock", token).str("state"))
        // The node_id is the same after lock and unlock.
        assertEquals(opened.str("node_id"), a.client.call("id.get").str("node_id"))
    }

    @Test
    fun wrongTokenIsRefusedThenRateLimited() = runTest {
        val a = open().provisioned()
        a.client.call("sec.lock")
        // 32 zero bytes, which is not the provisioned token.
        val wrong = ByteArray(32)
        repeat(3) { assertEquals("E_UNLOCK_FAILED", code { a.client.auth("sec.unlock", wrong) }) }
        // The third failure holds off every attempt for 2 s, the right token included.
        assertEquals("E_RATE_LIMITED", code { a.client.auth("sec.unlock", token) })
        // A nonce is spent by one attempt, whatever its outcome.
        assertEquals("E_NO_SESSION", code { a.client.call("sec.unlock", buildJsonObject { }) })
        // Virtual time moves past the hold-off, after which the right token works again.
        delay(2_000)
        assertEquals("unlocked", a.client.auth("sec.unlock", token).str("state"))
    }

    @Test
    fun pairingWithAVirtualPeer() = runTest {
        val a = open().provisioned()
        val qr = a.device.addVirtualPeer("Anna", rssi = -80)
        // A QR code without an earlier pair.begin is refused.
        assertEquals("E_NO_PAIRING", code { a.client.call("pair.complete", buildJsonObject { put("qr", qr) }) })
        a.client.call("pair.begin")
        val contact = a.client.call("pair.complete", buildJsonObject { put("qr", qr) }).obj("contact")!!
        assertEquals("Anna", contact.str("name"))
        assertEquals("pending", contact.str("state"))
        val id = contact.int("contact_id")!!
        // The peer scans back and its first packet makes the contact active.
        assertEquals(id, a.client.next("contact.state") { it.str("state") == "active" }.int("contact_id"))
        // A peer code pairs once.
        a.client.call("pair.begin")
        assertEquals("E_NO_PAIRING", code { a.client.call("pair.complete", buildJsonObject { put("qr", qr) }) })
        // The repeated attempt added no second contact.
        assertEquals(1, a.client.call("contact.list").int("total"))
    }

    @Test
    fun textToAPeerInRangeIsDeliveredAndAnswered() = runTest {
        val a = open().provisioned()
        val anna = a.pair("Anna", reply = listOf("Ja, bin da."))
        // Anna's reply list makes her answer the first text she gets.
        val ref = a.client.call("msg.send", text(anna, "Bist du da?")).int("msg_ref")
        val status = a.client.next("msg.status") { it.int("msg_ref") == ref && it.str("state") == "delivered" }
        assertEquals(anna, status.int("to"))
        val reply = a.client.next("msg.received") { it.str("type") == "text" }
        assertEquals("Ja, bin da.", reply.str("text"))
        assertEquals(anna, reply.int("from"))
    }

    @Test
    fun textToAPeerOutOfRangeIsRetriedThenFails() = runTest {
        // parkMs is set to 12 s for this test only.
        val a = open(SimTiming(parkMs = 12_000))
        a.provisioned()
        val mia = a.pair("Mia")
        // Waits until the contact is active before taking Mia out of range.
        a.client.next("contact.state")
        a.device.setPeerInRange(mia, false)
        val ref = a.client.call("msg.send", text(mia, "Hallo")).int("msg_ref")
        val states = mutableListOf<String>()
        // Collects every status for this message until "failed" appears.
        while (states.lastOrNull() != "failed") {
            states += a.client.next("msg.status") { it.int("msg_ref") == ref }.str("state")!!
        }
        // The first send, three retries, then a wait before the message finally fails.
        assertEquals(listOf("sent", "retrying", "retrying", "retrying", "waiting", "failed"), states)

        // A parked message goes out as soon as the peer is heard again, not at the next resend.
        val ref2 = a.client.call("msg.send", text(mia, "Noch da?")).int("msg_ref")
        a.client.next("msg.status") { it.int("msg_ref") == ref2 && it.str("state") == "waiting" }
        // Virtual time at the moment the peer comes back, to measure how fast the parked message
        // leaves.
        val heardAt = testScheduler.currentTime
        a.device.setPeerInRange(mia, true)
        a.device.peerSays(mia, "Wieder da")
        a.client.next("msg.status") { it.int("msg_ref") == ref2 && it.str("state") == "delivered" }
        // Delivery within 1 s of virtual time shows the send was set off by the peer being heard,
        // not by the next resend.
        assertTrue(testScheduler.currentTime - heardAt < 1_000)
    }

    @Test
    fun groupCreatedAndAGroupMessageReceived() = runTest {
        val a = open().provisioned()
        val anna = a.pair("Anna", reply = listOf("Ich komme."))
        val luca = a.pair("Luca")
        val group = a.client.call("group.create", buildJsonObject {
            put("name", "Gipfeltour")
            putJsonArray("members") { add(JsonPrimitive(anna)); add(JsonPrimitive(luca)) }
        }).obj("group")!!
        // The count is 3 while the members list names two contacts.
        assertEquals(3, group.int("member_count"))
        val gid = group.int("group_id")!!
        assertEquals(1, a.client.call("group.list").int("total"))
        a.client.call("group.send", buildJsonObject { put("group_id", gid); put("type", "text"); put("text", "Wer kommt?") })
        // Only Anna has a reply list, so the received group message comes from her.
        val got = a.client.next("group.received")
        assertEquals(gid, got.int("group_id"))
        assertEquals(anna, got.int("from"))
        assertEquals("Ich komme.", got.str("text"))
    }

    @Test
    fun factoryResetWipesAllButDeviceIdAndPeers() = runTest {
        val a = open().provisioned()
        a.pair("Anna")
        val deviceId = a.device.deviceIdHex
        // An unlock-wrapped token does not authorise a reset.
        assertEquals("E_UNLOCK_FAILED", code { a.client.auth("sys.factory_reset", token) { put("confirm", "ERASE") } })
        // The RESET purpose and confirm "ERASE" are both needed. The reply only says the reset is
        // pending.
        val r = a.client.auth("sys.factory_reset", token, WrapPurpose.RESET) { put("confirm", "ERASE"); put("method", "app") }
        assertEquals(true, r.bool("pending"))
        // The reset finishes with a software reboot.
        a.client.next("sys.boot") { it.str("reset_reason") == "software" }
        val hello = a.client.call("sys.hello")
        assertEquals("unprovisioned", hello.str("state"))
        assertEquals(deviceId, hello.str("device_id"))
        val flash = SimFlashStore(file).load()!!
        // The reloaded flash equals a fresh SimFlash holding only deviceId and peers, so every
        // other field has gone back to its default.
        assertEquals(SimFlash(deviceId = deviceId, peers = flash.peers), flash)
        // The virtual peer Anna lives in the flash and survives the reset.
        assertEquals(1, flash.peers.size)
    }

    @Test
    fun flashFileIsReloadedAfterARestart() = runTest {
        val a = open().provisioned()
        val anna = a.pair("Anna")
        a.client.close()
        // A new device on the same file, with a new client.
        val b = open()
        val hello = b.client.call("sys.hello")
        assertEquals(a.device.deviceIdHex, hello.str("device_id"))
        // The reloaded device is provisioned but starts locked, so the old token is needed again.
        assertEquals("locked", hello.str("state"))
        b.client.auth("sec.unlock", token)
        val contacts = b.client.call("contact.list")
        assertEquals(1, contacts.int("total"))
        // Anna's contact id from before the restart still names the same peer.
        b.device.peerSays(anna, "Hallo")
        assertEquals("Hallo", b.client.next("msg.received").str("text"))
    }
}
