package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class SimulatedHeltec(private val labRadio: Boolean) {

    private lateinit var flash: SimFlash
    private var state: String? = null
    private val pending = LinkedHashMap<Int, SimPending>()
    private var acksReceived = 0
    private var txPackets = 0
    private var rxPackets = 0
    private var retriesScheduled = 0
    private var resends = 0

    // Delivers a packet from a virtual peer as a received message.
    private fun incoming(peer: VirtualPeer, contactId: Int, body: JsonObject) {
        // A dropped packet changes no counter and no contact.
        if (state != "unlocked" || !reachable(peer)) return
        val contact = flash.contacts.firstOrNull { it.contactId == contactId } ?: return
        rxPackets += 1
        // A contact that has received nothing yet starts at 1, and each packet raises the counter
        // by one.
        val ctr = (contact.rxHighestCtr ?: 0) + 1
        updateContact(contact.copy(rxHighestCtr = ctr, rssi = peer.rssi, snr = peer.snr))
        emitEvent("msg.received", buildJsonObject {
            put("from", contactId)
            // Body keys replace earlier keys of the same name, and the keys put after this loop
            // replace body keys.
            body.forEach { (key, value) -> put(key, value) }
            if (labRadio && str(body, "type") == "text") put("compressed", false)
            put("ctr", ctr)
            put("hops", 0)
            put("retry", 0)
            put("rssi", peer.rssi)
            put("snr", peer.snr)
        })
        // The contact becomes active after the message event, so msg.received is emitted before
        // contact.state.
        activate(contactId, peer)
        // A received message wakes any pending send to this contact that is waiting.
        pending.values.filter { it.to == contactId && it.state == "waiting" }.forEach { it.wake.trySend(Unit) }
    }

    private fun peerPacket(peer: VirtualPeer, contactId: Int) = incoming(
        peer,
        contactId,
        buildJsonObject {
            put("type", "reaction")
            putJsonObject("target") {
                put("author", "me")
                put("ref", 0)
            }
            put("emoji", JsonNull)
        },
    )

    private fun activate(contactId: Int, peer: VirtualPeer) {
        val contact = flash.contacts.firstOrNull { it.contactId == contactId } ?: return
        // An already active contact emits no repeat state event.
        if (contact.state == "active") return
        updateContact(contact.copy(state = "active", rssi = peer.rssi, snr = peer.snr))
        emitEvent("contact.state", buildJsonObject { put("contact_id", contactId); put("state", "active") })
    }

    private fun reachable(peer: VirtualPeer): Boolean =
        peer.inRange && !flash.ignoreNodes.contains(OgCrypto.nodeId(OgCrypto.unb64(peer.publicKey)))

    private fun peerFor(contactId: Int): VirtualPeer? {
        val c = flash.contacts.firstOrNull { it.contactId == contactId } ?: return null
        return flash.peers.firstOrNull { it.publicKey == c.publicKey }
    }

    private fun failAllPending(reason: String) {
        // Iterates over a copy, since removing entries during the loop would change pending while
        // it is being walked.
        pending.values.toList().forEach { finish(it, "failed", reason, remove = true) }
    }

    private fun radioStats(reset: Boolean): JsonObject {
        val stats = buildJsonObject {
            put("tx_packets", txPackets)
            put("rx_packets", rxPackets)
            put("rx_crc_errors", 0)
            put("rx_tag_failures", 0)
            put("rx_malformed", 0)
            put("rx_dedupe_drops", 0)
            put("relayed", 0)
            put("relay_suppressed", 0)
            put("relay_dropped", 0)
            put("rate_limit_drops", 0)
            // Each received packet is counted as one acknowledgement sent.
            put("acks_sent", rxPackets)
            put("acks_received", acksReceived)
            put("retries", retriesScheduled)
            // Every packet is charged the fixed 23-byte airtime estimate; for example, 3 packets
            // report 618 ms.
            put("tx_airtime_ms_total", txPackets * 206)
            put("cad_scans", txPackets)
            put("cad_busy", 0)
            put("radio_failures", 0)
            put("radio_timeouts", 0)
            put("dropped_events", 0)
            put("dropped_acks", 0)
            put("radio_dropped_events", 0)
            put("trace_dropped_events", 0)
            put("last_rssi", -71.0)
            put("last_snr", 9.5)
            put("tx_duty_cycle_max_percent", if (labRadio) {
                // The lab radio reports 10 only when the frequency is inside 869.4–869.65 MHz, and
                // 1 everywhere else.
                if (flash.freqMhz in 869.4..869.65) { 10 } else { 1 }
            } else 1)
            // Extra counters reported only by the lab radio.
            if (labRadio) {
                put("resends", resends)
                put("locked_buffered", 0)
                put("locked_expired", 0)
            }
        }
        // Counters are cleared only after the snapshot is built, so the returned stats still hold
        // the counts from before the reset.
        if (reset) {
            txPackets = 0; rxPackets = 0; acksReceived = 0; retriesScheduled = 0; resends = 0
        }
        return stats
    }

    private fun meshJson(): JsonObject = buildJsonObject {
        put("hop_default", flash.hopDefault)
        put("relay_enabled", flash.relayEnabled)
        put("relay_when_locked", flash.relayWhenLocked)
        put("cad_enabled", flash.cadEnabled)
        put("backoff_slots", 8)
        put("retries", flash.retries)
        put("retry_base_ms", 0)
        put("rate_limit_per_src", 20)
        putJsonObject("ack_default") {
            put("text", true)
            put("reaction", false)
            put("geo", false)
        }
    }

    private fun meshSetBoolArg(args: JsonObject, key: String, fallback: Boolean): Boolean =
        if (key in args) bool(args, key) ?: throw CommandError("E_INVALID_ARG", "$key must be a boolean", key) else fallback

    private fun meshSetIntArg(args: JsonObject, key: String, fallback: Int, range: IntRange): Int =
        if (key in args) int(args, key)?.takeIf { it in range }
            ?: throw CommandError("E_INVALID_ARG", "invalid configuration candidate", key) else fallback

    private fun meshSet(args: JsonObject): JsonObject {
        // All arguments are validated before anything is saved.
        val flash = flash
        val hopDefault = meshSetIntArg(args, "hop_default", flash.hopDefault, 0..7)
        val retries = meshSetIntArg(args, "retries", flash.retries, 0..3)
        save(
            flash.copy(
                hopDefault = hopDefault,
                relayEnabled = meshSetBoolArg(args, "relay_enabled", flash.relayEnabled),
                relayWhenLocked = meshSetBoolArg(args, "relay_when_locked", flash.relayWhenLocked),
                retries = retries,
                cadEnabled = meshSetBoolArg(args, "cad_enabled", flash.cadEnabled),
            ),
        )
        return meshJson()
    }

    private fun labSet(args: JsonObject): JsonObject {
        var current = flash
        if ("text_codec" in args) {
            val codec = str(args, "text_codec")
            if (codec != "raw" && codec != "ogz1") {
                throw CommandError("E_INVALID_ARG", "text_codec must be raw or ogz1", "text_codec")
            }
            current = current.copy(textCodec = codec)
        }
        if ("ignore_nodes" in args) {
            // Elements that are not strings become null and are rejected below.
            val ids = (args["ignore_nodes"] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            // The limit of 8 is checked before duplicates are removed.
            if (ids == null || ids.size > 8 || ids.any { it == null || !NODE_ID.matches(it) }) {
                throw CommandError("E_INVALID_ARG", "ignore_nodes must be up to 8 four-hex-digit NodeIDs", "ignore_nodes")
            }
            // IDs are stored uppercase and deduplicated; for example, ["ab12","AB12"] is stored as
            // ["AB12"].
            current = current.copy(ignoreNodes = ids.filterNotNull().map { it.uppercase() }.distinct())
        }
        // Nothing is saved if either key fails; with no known keys, the current flash is saved
        // unchanged.
        save(current)
        return labJson()
    }

    private fun radioJson(): JsonObject = buildJsonObject {
        put("freq_mhz", flash.freqMhz)
        put("bw_khz", flash.bwKhz)
        put("sf", flash.sf)
        put("cr", 5)
        put("tx_power_dbm", flash.txPowerDbm)
        put("preamble", 8)
        put("sync_word", 0x4F)
        put("est_airtime_ms_23b", 206)
        put("max_text_bytes", 83)
    }

    companion object {
        private val NODE_ID = Regex("[0-9A-Fa-f]{4}")
    }

}
