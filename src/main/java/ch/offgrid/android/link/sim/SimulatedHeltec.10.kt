package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class SimulatedHeltec(
    private val store: SimFlashStore,
    private val scope: CoroutineScope,
    private val timing: SimTiming,
    /** When false, the text codec is always "raw". */
    private val labRadio: Boolean,
) {
    private lateinit var flash: SimFlash
    private var state = "unlocked"
    private val lock = Any()

    // ------------------------------------------------------------------ scenario injection

    /** Add a simulated radio peer and return its QR token. */
    fun addVirtualPeer(
        name: String, rssi: Int, scansBack: Boolean = true,
        inRange: Boolean = true, replies: List<String> = emptyList(),
        lat: Double? = null, lon: Double? = null,
    ): String = synchronized(lock) {
        val priv = OgCrypto.x25519PrivateKey()
        val pub = OgCrypto.x25519PublicKey(priv)
        val onion = OgCrypto.randomBytes(16)
        // SNR follows RSSI: -90 gives 7.5, while -100 or lower gives 2.0.
        val peer = VirtualPeer(
            publicKey = OgCrypto.b64(pub), storedPrivKey = OgCrypto.b64(priv),
            onionPayload = OgCrypto.b64(onion),
            displayName = name, rssi = rssi, snr = if (rssi > -100) 7.5 else 2.0,
            canScanBack = scansBack, inRange = inRange, replies = replies,
            lastKnownLat = lat, lastKnownLon = lon,
        )
        save(flash.copy(peers = flash.peers + peer))
        // "OG1" + public key + onion payload + name
        val qr = OgCrypto.b64(byteArrayOf(0x4F, 0x47, 0x31) + pub + onion + name.toByteArray())
        // Token bytes before base64: 3 prefix bytes, the public key, 16 onion bytes, then the
        // UTF-8 name.
        qr // token
    }

    /** A peer sends a text message to you (simulates inbound mesh traffic). */
    fun peerSays(contactId: Int, text: String) = synchronized(lock) {
        val peer = peerFor(contactId) ?: return@synchronized
        incoming(peer, contactId, buildJsonObject {
            put("type", "text"); put("text", text)
        })
    }

    /** A peer sends YOU a group invitation (simulates a third node). The group is
     *  joined after the group sync delay; returns its slot. */
    fun peerInvites(contactId: Int, name: String, others: List<String> = emptyList()): Int = synchronized(lock) {
        // Unlike peerSays, an unknown contact or a full set of slots throws instead of being
        // ignored.
        val contact = flash.contacts.firstOrNull { it.contactId == contactId }
            ?: error("no contact $contactId")
        val slot = freeGroupSlot() ?: error("all group slots are used")
        // member 0 is the inviter, member 1 is this node, the others follow from 2
        val members = listOf(SimGroupMember(0, contact.nodeId, contact.contactId)) +
            others.mapIndexed { i, cid -> SimGroupMember(i + 2, cid.uppercase(), null) }
        val group = SimGroup(
            groupId = slot, groupRef = OgCrypto.hex(OgCrypto.randomBytes(4)).uppercase(),
            name = name, epoch = 1, isCreator = false,
            myMember = 1, members = members, createdBy = contact.contactId,
        )
        // The group is stored only after the sync delay, so it is not in flash until then. The
        // lock is taken again and the state rechecked, so a node that is no longer unlocked by
        // then gets neither the group nor the event.
        scope.launch {
            delay(timing.groupSyncMs)
            synchronized(lock) {
                if (state != "unlocked") return@synchronized
                save(flash.copy(groups = flash.groups + group))
                emitEvent("group.state", buildJsonObject {
                    put("group_id", slot); put("state", "joined"); put("epoch", 1)
                })
            }
        }
        slot
    }

    /** Make a group member say something inside a joined group. */
    fun memberSays(groupId: Int, member: Int, text: String) = synchronized(lock) {
        val group = flash.groups.firstOrNull { it.groupId == groupId } ?: return@synchronized
        val sender = group.members.firstOrNull { it.member == member } ?: return@synchronized
        groupIncoming(groupId, sender, text)
    }

    /** Flip a peer's mesh reachability. */
    fun setPeerInRange(contactId: Int, inRange: Boolean) = synchronized(lock) {
        val c = flash.contacts.firstOrNull { it.contactId == contactId } ?: return@synchronized
        // Peers are matched to the contact by public key, since a VirtualPeer carries no contact
        // id.
        save(flash.copy(peers = flash.peers.map {
            if (it.publicKey == c.publicKey) it.copy(inRange = inRange) else it
        }))
    }

    /** Simulate a hardware power cycle. */
    fun powerCycle() = synchronized(lock) { reboot("power_on") }

    // ------------------------------------------------------------------ internals

    private fun codec() = if (labRadio) flash.textCodec else "raw"
    /**
     * The effective codec sets the limit: "ogz1" allows 160 input bytes, anything else (including
     * the forced "raw") allows 83.
     */
    private fun maxTextInputBytes() = if (codec() == "ogz1") 160 else 83

    private fun labJson(): JsonObject = buildJsonObject {
        put("text_codec", flash.textCodec)
        put("max_text_input_bytes", maxTextInputBytes())
        put("node_id", nodeId())
        put("fw", getFwVersion())
        putJsonArray("ignore_nodes") { flash.ignoreNodes.forEach { add(JsonPrimitive(it)) } }
    }

    /**
     * The 20 ms delay lets the caller return first; emitting under the lock keeps events ordered
     * with flash changes.
     */
    private fun emitLater(name: String, data: JsonObject) {
        scope.launch {
            delay(20)
            synchronized(lock) { emitEvent(name, data) }
        }
    }

    /**
     * The in-memory copy is replaced before persisting; callers hold the lock.
     */
    private fun save(newFlash: SimFlash) {
        flash = newFlash
        store.save(newFlash)
    }

    companion object {
        // 1..0x40000000
        private fun randomRef(): Int = Random.nextInt(0x4000_0000) + 1
    }
}
