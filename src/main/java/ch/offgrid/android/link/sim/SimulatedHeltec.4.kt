package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.random.Random
import kotlin.text.Charsets

class SimulatedHeltec(
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val labRadio: Boolean,
    /** Hosted persistence. */
    private var flash: SimFlash,
) {

    // ===== device state ======================================================

    private var state: String = "locked"

    /** x25519 private key. Only in RAM while unlocked. */
    private var identityPrivate: ByteArray? = null

    /** Live pairing token (16B salt) and its absolute expiry (clock ms). */
    private var pairing: Pair<ByteArray, Long>? = null

    /** Peer codes that already produced an accepted pairing. */
    private val usedPeerCodes = HashMap<String, Long>() // trimmed QR -> expires

    private val lock = Any()

    private fun requireLab() {
        // Lab commands report unknown command when the lab radio is off.
        if (!labRadio) throw CommandError("E_UNKNOWN_CMD", "unknown command", "cmd")
    }

    private fun requireUnlocked() {
        when (state) {
            "unprovisioned" -> throw CommandError("E_NOT_PROVISIONED", "device has no vault")
            "locked" -> throw CommandError("E_LOCKED", "device is locked, call sec.unlock")
        }
    }

    private fun lockVault(reason: String) {
        // Returning early keeps a second lock from emitting another sec.state event.
        if (state != "unlocked") return
        // Pending work is failed while the key is still set.
        failAllPending("locked")
        pairing = null
        identityPrivate = null
        state = "locked"
        emitEvent("sec.state", buildJsonObject { put("state", "locked"); put("reason", reason) })
    }

    private fun publicKey(): ByteArray =
        OgCrypto.x25519PublicKey(identityPrivate!!)

    private fun nodeId(): String = OgCrypto.nodeId(publicKey())

    private fun identity(): JsonObject = buildJsonObject {
        put("node_id", nodeId())
        put("public_key", OgCrypto.b64(publicKey()))
        put("name", flash.name)
    }

    // ===== Name validation ====================================================

    private fun validName(name: String?): String {
        val n = name?.trim() ?: throw CommandError("E_INVALID_ARG", "name missing", "name")
        // The limit is in UTF-8 bytes after trimming, so twelve 2-byte characters fit but thirteen
        // do not.
        if (n.isEmpty() || MessageLimits.utf8Bytes(n) > 24)
            throw CommandError("E_INVALID_ARG", "name must be 1 to 24 bytes", "name")
        return n
    }

    // ===== Pairing ============================================================

    private fun pairBegin(): JsonObject {
        requireUnlocked()
        val now = clock()
        var p = pairing
        // In lab mode a live token with more than 60 s left is reused.
        if (p == null || !labRadio || (p.second - now) <= 60_000L) {
            p = OgCrypto.randomBytes(16) to (now + 300_000L)
        }
        pairing = p
        // Size is 51 bytes plus the name's UTF-8 length, so the name "Base" gives 55 bytes.
        val qr = MAGIC.toByteArray(Charsets.UTF_8) + publicKey() + p.first +
            (flash.name ?: "").toByteArray(Charsets.UTF_8)
        return buildJsonObject {
            put("qr", OgCrypto.b64(qr))
            put("qr_bytes", qr.size)
            // Rounds down and never reports 0, so 500 ms left is shown as 1 s.
            put("expires_s", ((p.second - now) / 1000).coerceAtLeast(1))
        }
    }

    /** Copy of the live pairing salt, or null when no pairing is open. */
    fun pairingSalt(): ByteArray? = synchronized(lock) { pairing?.first?.copyOf() }

    private fun pairComplete(a: JsonObject): JsonObject {
        requireUnlocked()
        val p = pairing ?: throw CommandError("E_NO_PAIRING", "call pair.begin first")
        // A token is still accepted at exactly its expiry time.
        if (clock() > p.second) throw CommandError("E_NO_PAIRING", "pairing expired")

        val qrB64 = str(a, "qr") ?: throw CommandError("E_INVALID_ARG", "qr missing", "qr")
        val parsed = parseQr(qrB64) ?: throw CommandError("E_INVALID_QR", "bad QR payload", "qr")
        val (peerPub, _, peerLabel) = parsed

        // Expired peer codes are dropped; in lab mode a code is accepted only once.
        usedPeerCodes.entries.removeAll { it.value < clock() }
        if (labRadio && qrB64.trim() in usedPeerCodes)
            throw CommandError("E_NO_PAIRING", "peer code already used")

        if (peerPub.contentEquals(publicKey()))
            throw CommandError("E_SELF_PAIR", "QR contains my own key")

        val pem = OgCrypto.b64(peerPub)
        val existing = flash.contacts.firstOrNull { it.publicKey == pem }
        if (existing != null && bool(a, "replace") != true)
            throw CommandError("E_CONTACT_EXISTS", "already paired")
        if (existing == null && flash.contacts.size >= 32)
            throw CommandError("E_STORAGE_FULL", "no free contact slot")

        val name = str(a, "name")?.let { validName(it) }
            ?: peerLabel.ifBlank { "Offgrid-" + OgCrypto.nodeId(peerPub) }
        val slot = existing?.contactId
            ?: (1..32).first { id -> flash.contacts.none { it.contactId == id } }

        // Looked up before the save; the delayed packet uses this peer and the slot captured here.
        val peer = flash.peers.firstOrNull { it.publicKey == pem }
        val fp = OgCrypto.fingerprint(publicKey(), peerPub)
        val contact = SimContact(
            contactId = slot, name = name, nodeId = OgCrypto.nodeId(peerPub),
            publicKey = pem, trust = "pending", fingerprint = fp,
        )
        // Replacing keeps the old contactId and drops the previous entry with that id.
        save(flash.copy(contacts = (flash.contacts.filter { it.contactId != slot }) + contact))

        pairing = null
        // Codes are keyed by the trimmed base64 text, so surrounding whitespace does not create a
        // second entry. They are recorded in every mode but checked only in lab mode.
        usedPeerCodes[qrB64.trim()] = clock() + 300_000L

        // Node-id collision is computed over real pairings, never virtual peers.
        val collision = flash.contacts.count { it.nodeId == contact.nodeId } > 1
        val warnings = if (collision) listOf("node_id_collision") else emptyList()

        // Simulation: a virtual peer that was in range scans our QR too and
        // announces itself shortly after we finish scanning.
        if (peer != null && peer.scansBack && peer.inRange) {
            scope.launch {
                delay(1500)
                // Runs later on the scope, so it takes the lock again itself.
                synchronized(lock) { peerPacket(peer, slot) }
            }
        }

        return buildJsonObject {
            put("contact", contactJson(contact))
            putJsonArray("warnings") { warnings.forEach { add(JsonPrimitive(it)) } }
        }
    }

    /** OG1 payload: magic, 32-byte public key, 16-byte salt, UTF-8 label. */
    private fun parseQr(qrB64: String): Triple<ByteArray, ByteArray, String>? {
        val bytes = runCatching { OgCrypto.unb64(qrB64.trim()) }.getOrNull() ?: return null
        // The minimum of 51 bytes is the 3-byte magic, 32-byte key and 16-byte salt; the label may
        // be empty.
        if (bytes.size < 51 || bytes[0] != 'O'.code.toByte() || bytes[1] != 'G'.code.toByte() || bytes[2] != '1'.code.toByte())
            return null
        // Key occupies bytes 3 to 34 and the salt bytes 35 to 50; everything after is the label.
        val pub = bytes.copyOfRange(3, 35)
        val salt = bytes.copyOfRange(35, 51)
        val label = String(bytes.copyOfRange(51, bytes.size), Charsets.UTF_8)
        return Triple(pub, salt, label)
    }

    // ===== Contacts ===========================================================

    private fun contactList(a: JsonObject): JsonObject {
        requireUnlocked()
        val offset = int_(a, "offset") ?: 0
        // Requested limits are clamped to 1 through 10; an offset past the end yields an empty
        // page.
        val limit = (int_(a, "limit") ?: 10).coerceIn(1, 10)
        val all = flash.contacts.sortedBy { it.contactId }
        return buildJsonObject {
            put("total", all.size); put("offset", offset)
            putJsonArray("contacts") { all.drop(offset).take(limit).forEach { add(contactJson(it)) } }
        }
    }

    companion object {
        private const val MAGIC = "OG1"
        /**
         * Range is 1 to 2^30 inclusive, so the result is never zero.
         */
        private fun randomRef(): Int = Random.nextInt(1 shl 30) + 1
    }
}
