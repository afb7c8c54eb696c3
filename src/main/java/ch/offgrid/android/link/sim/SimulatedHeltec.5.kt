package ch.offgrid.android.link.sim

import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * In-memory Heltec node.
 */
class SimulatedHeltec(
    flashJson: String = defaultFlash(),
    private val scope: CoroutineScope,
    private val onEvent: (type: String, data: JsonObject, event: JsonObject) -> Unit,
    private val labRadio: Boolean = false,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var retriesScheduled: Int = 0
    private var txPackets: Int = 0
    private lateinit var flash: SimFlash
    private var nextRef: Int = 1
    private val pending = LinkedHashMap<Int, SimPending>()

    // Most recently finished messages, newest first, capped at 16.
    private val recent = ArrayDeque<SimRecent>()

    private fun contact(a: JsonObject): SimContact {
        val id = int_(a, "contact_id") ?: throw CommandError("E_INVALID_ARG", "contact_id missing", "contact_id")
        return flash.contacts.find { it.contactId == id }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $id")
    }

    private fun updateContact(c: SimContact) {
        // Rewrites the whole contact list with the matching entry replaced, then persists it.
        save(flash.copy(contacts = flash.contacts.map { if (it.contactId == c.contactId) c else it }))
    }

    private fun contactJson(c: SimContact): JsonObject = buildJsonObject {
        put("contact_id", c.contactId)
        put("name", c.name)
        put("node_id", c.nodeId)
        put("public_key", c.publicKey)
        put("state", c.state)
        put("fingerprint", c.fingerprint)
        put("tx_ctr", c.txCtr)
        put("rx_highest_ctr", c.rxHighestCtr)
        put("last_rssi", c.lastRssi?.toDouble())
        put("last_snr", c.lastSnr)
    }

    // ---- messaging ----

    private fun msgSend(a: JsonObject): JsonObject {
        requireUnlocked()
        val id = int_(a, "to") ?: throw CommandError("E_INVALID_ARG", "to missing", "to")
        val contact = flash.contacts.find { it.contactId == id }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $id")
        val type = str(a, "type") ?: throw CommandError("E_INVALID_ARG", "type missing", "type")
        val bytesOnAir = when (type) {
            "text" -> {
                val text = str(a, "text") ?: throw CommandError("E_INVALID_ARG", "text missing", "text")
                val inputBytes = MessageLimits.utf8Bytes(text)
                if (inputBytes == 0) throw CommandError("E_INVALID_ARG", "text is empty", "text")
                val maxInputBytes = maxTextInputBytes()
                val onAir = MessageLimits.onAirTextBytes(text, codec(), maxInputBytes)
                // Both limits apply: the UTF-8 input cap and 83 bytes after encoding with the
                // current codec.
                if (
                    inputBytes > maxInputBytes ||
                    onAir > 83
                ) {
                    throw CommandError(
                        "E_TOO_LONG",
                        "text is $inputBytes bytes, max is 83 on air",
                        "text",
                    )
                }
                onAir
            }
            "reaction" -> {
                obj(a, "target") ?: throw CommandError("E_INVALID_ARG", "target missing", "target")
                if (!a.containsKey("emoji")) throw CommandError("E_INVALID_ARG", "emoji missing", "emoji")
                3
            }
            "geo" -> {
                val lat = double_(a, "lat") ?: throw CommandError("E_INVALID_ARG", "lat missing", "lat")
                val lon = double_(a, "lon") ?: throw CommandError("E_INVALID_ARG", "lon missing", "lon")
                if (lat !in -90.0..90.0) throw CommandError("E_INVALID_ARG", "lat out of range", "lat")
                if (lon !in -180.0..180.0) throw CommandError("E_INVALID_ARG", "lon out of range", "lon")
                6
            }
            else -> throw CommandError("E_INVALID_ARG", "unknown type", "type")
        }
        // At most 8 messages can be in flight; finishing one frees a slot.
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        // Without an explicit flag, only text asks for an acknowledgement.
        val ack = bool(a, "ack") ?: (type == "text")
        // Falls back to the stored hop default, which must also be within 0..7.
        val hops = int_(a, "hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        // Every check that can reject the command runs before this, so a rejected send never uses
        // up a counter value.
        val ctr = contact.txCtr + 1
        updateContact(contact.copy(txCtr = ctr))
        val p = enqueue(to = contact.contactId, type = type, ctr = ctr)
        // Payload plus 17 bytes of packet overhead.
        val chunks = bytesOnAir + 17
        p.job = scope.launch { deliver(p, ack, a) }
        return buildJsonObject {
            put("msg_ref", p.ref)
            put("ctr", ctr)
            put("ack_requested", ack)
            put("hops", hops)
            put("state", "queued")
            put("bytes_on_air", chunks)
            put("est_airtime_ms", chunks * 4 + 120)
            if (labRadio && type == "text") {
                // True when the raw UTF-8 text is over 83 bytes yet passed the on-air check. Text
                // was required above, so it is present here.
                put("compressed", MessageLimits.utf8Bytes(str(a, "text")!!) > 83)
            }
        }
    }

    private fun enqueue(to: Int, type: String, ctr: Int?, group: Int? = null): SimPending {
        val p = SimPending(ref = nextRef++, to = to, type = type, ctr = ctr, createdAt = clock(), group = group)
        pending[p.ref] = p
        return p
    }

    private fun statusData(
        p: SimPending,
        reason: String?,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        put("msg_ref", p.ref)
        // Omitted when the target is not positive, as with group sends.
        if (p.to > 0) put("to", p.to)
        p.group?.let { put("group_id", it) }
        put("state", p.state)
        put("retry", p.retry)
        if (reason != null) put("reason", reason)
        extra()
    }

    private fun progress(p: SimPending, state: String, reason: String? = null): Boolean {
        // Refs are never reused, so an entry that is not this object means it already finished;
        // late delivery steps then emit nothing and get false.
        if (pending[p.ref] !== p) return false
        p.state = state
        // Both first sends and retries count as transmitted packets.
        if (state == "sent") txPackets += 1
        if (state == "retrying") {
            txPackets += 1
            retriesScheduled += 1
        }
        emitEvent("msg.status", statusData(p, reason))
        return true
    }

    private fun finish(
        p: SimPending,
        state: String,
        reason: String?,
        afterResponse: Boolean = false,
        stop: Boolean = false,
        extra: JsonObjectBuilder.() -> Unit = {},
    ) {
        // Finishing twice is a no-op, because the second remove finds nothing, so no duplicate
        // status event or recent entry.
        if (pending.remove(p.ref) !== p) return
        // The entry is removed before the job is cancelled, so any step the cancelled job still
        // reaches fails the check in progress.
        if (stop) p.job?.cancel()
        p.state = state
        val data = statusData(p, reason, extra)
        // Deferred so the event follows the reply to the current command.
        if (afterResponse) emitAfterResponse("msg.status", data)
        else emitEvent("msg.status", data)
        recent.addFirst(SimRecent(p.ref, state, reason))
        // Keeps the newest 16 by dropping from the old end.
        while (recent.size > 16) recent.removeLast()
    }

    private fun pendingJson(): JsonObject = buildJsonObject {
        putJsonArray("pending") {
            pending.values.forEach { p ->
                add(buildJsonObject {
                    put("msg_ref", p.ref)
                    if (p.to > 0) put("to", p.to)
                    p.group?.let { put("group_id", it) }
                    put("type", p.type)
                    put("ctr", p.ctr)
                    put("state", p.state)
                    put("retry", p.retry)
                })
            }
        }
        if (labRadio) putJsonArray("recent") {
            recent.forEach { r ->
                add(buildJsonObject {
                    put("msg_ref", r.ref)
                    put("state", r.state)
                    if (r.reason != null) put("reason", r.reason)
                })
            }
        }
    }

}
