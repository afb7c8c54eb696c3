package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.Request
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.long_
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Simuliertes Heltec-Device ohne Funk: beantwortet dieselben Befehle wie das Gerät und verwaltet
 * Pending-Nachrichten, Kontakte und Gruppen im simulierten Flash.
 */
class SimulatedHeltec(
    private val clock: () -> Long,
    private val labRadio: Boolean,
    private val store: SimFlashStore,
    failedUnlocks: Int = 0,
    rateLimitedUntil: Long = 0,
) {
    /**
     * A missing flash image is treated as corruption; the simulator never starts from blank state.
     */
    private var flash = store.load()
        ?: throw DeviceFlashCorruptException("simulated flash is empty")
    /**
     * The device starts locked if provisioned, otherwise unprovisioned; reboot() recomputes the
     * same rule.
     */
    private var state = if (flash.provisioned) "locked" else "unprovisioned"
    private var bootAt = clock()
    private var pairing: Pair<ByteArray, Long>? = null
    private val usedPeerCodes = HashMap<String, Long>()

    private var nextRef = randomRef()
    private val pending = LinkedHashMap<Int, SimPending>()
    private val recent = ArrayDeque<SimRecent>()

    private var failedUnlocks = failedUnlocks
    private var rateLimitedUntil = rateLimitedUntil
    private var identityPrivate: ByteArray? = null
    private var session: Pair<ByteArray, ByteArray>? = null
    private var resetAuthorized = false

    // --- Command dispatch ------------------------------------------------------------------------------

    private fun execute(r: Request): JsonObject = when (r.cmd) {
        "sys.ping" -> buildJsonObject { put("uptime_ms", uptime()) }
        "sys.hello" -> hello()
        "sys.status" -> status()
        "sys.reboot" -> buildJsonObject { put("rebooting", true) } // reboot() in afterResponse
        "sys.set_log_level" -> buildJsonObject { put("level", r.args.str("level") ?: "info") }
        "sys.factory_reset" -> factoryReset(r.args)
        "msg.pending" -> { requireUnlocked(); pendingJson() }
        "msg.cancel" -> {
            requireUnlocked()
            // Accepts 1 to 4294967295, the unsigned 32-bit range. toInt() keeps the low 32 bits,
            // so 4294967295 looks up key -1.
            val ref = r.args.long_("msg_ref")?.takeIf { it >= 1L && it < 4294967296L }
                ?: throw CommandError("E_INVALID_ARG", "msg_ref must be a positive integer", "msg_ref")
            val p = pending[ref.toInt()]
                ?: throw CommandError("E_INVALID_ARG", "message is not pending", "msg_ref")
            finish(p, "cancelled", null, true, true)
            buildJsonObject { put("state", "cancelled") }
        }
        "radio.get" -> radioJson()
        "radio.stats" -> { requireUnlocked(); radioStats(r.args.bool("reset") == true) }
        "sec.get_policy" -> { requireUnlocked(); buildJsonObject { put("lock_timeout_s", flash.lockTimeoutS) } }
        else -> execute2(r)
    }

    private fun execute2(r: Request): JsonObject = when (r.cmd) {
        "sec.provision" -> provision(r.args)
        "sec.unlock" -> unlock(r.args)
        "sec.lock" -> { requireUnlocked(); lockVault("lock"); buildJsonObject { put("state", "locked") } }
        "sec.rotate_token" -> rotate(r.args)
        "sec.set_policy" -> {
            requireUnlocked()
            val timeout = r.args.int_("lock_timeout_s")
                ?: throw CommandError("E_INVALID_ARG", "lock_timeout_s missing", "lock_timeout_s")
            // Allowed range is 0 to 3600 seconds inclusive.
            if (timeout < 0 || timeout >= 3601) {
                throw CommandError("E_INVALID_ARG", "lock_timeout_s out of range", "lock_timeout_s")
            }
            save(flash.copy(lockTimeoutS = timeout))
            buildJsonObject { put("lock_timeout_s", timeout) }
        }
        "pair.begin" -> pairBegin()
        "pair.complete" -> pairComplete(r.args)
        "pair.cancel" -> { requireUnlocked(); pairing = null; buildJsonObject { put("cancelled", true) } }
        "id.get" -> { requireUnlocked(); identity() }
        "id.set_name" -> {
            requireUnlocked()
            val name = validName(r.args.str("name"))
            save(flash.copy(name = name))
            identity()
        }
        "contact.list" -> contactList(r.args)
        "contact.get" -> { requireUnlocked(); buildJsonObject { put("contact", contactJson(contact(r.args))) } }
        "contact.rename" -> {
            requireUnlocked()
            val c = contact(r.args)
            val name = validName(r.args.str("name"))
            updateContact(c.copy(name = name))
            // Answers with the renamed copy, not the contact read before the update.
            buildJsonObject { put("contact", contactJson(c.copy(name = name))) }
        }
        "contact.delete" -> {
            requireUnlocked()
            val c = contact(r.args)
            if (r.args.bool("confirm") != true) {
                throw CommandError("E_CONFIRM_REQUIRED", "confirm must be true", "confirm")
            }
            // Offene Nachrichten an den Kontakt scheitern, bevor er gelöscht wird
            pending.values.filter { it.to == c.contactId }
                .forEach { finish(it, "failed", "contact_deleted", true, true) }
            // Only the contact list changes; all other flash fields are copied unchanged.
            save(flash.copy(contacts = flash.contacts.filter { it.contactId != c.contactId }))
            buildJsonObject { put("deleted", true) }
        }
        "msg.send" -> msgSend(r.args)
        "radio.set" -> { requireUnlocked(); radioSet(r.args) }
        "mesh.get" -> meshJson()
        "mesh.set" -> { requireUnlocked(); meshSet(r.args) }
        "group.list" -> groupList()
        "group.get" -> { requireUnlocked(); buildJsonObject { put("group", groupJson(group(r.args), true)) } }
        "group.create" -> groupCreate(r.args)
        "group.sync" -> groupSync(r.args)
        "group.add" -> groupAdd(r.args)
        "group.remove" -> groupRemove(r.args)
        "group.delete" -> groupDelete(r.args)
        "group.send" -> groupSend(r.args)
        "led.get" -> buildJsonObject { put("enabled", true); put("brightness", 128) }
        "lab.get" -> { requireLab(); requireUnlocked(); labJson() }
        "lab.set" -> { requireLab(); requireUnlocked(); labSet(r.args) }
        else -> throw CommandError("E_UNKNOWN_CMD", "unknown command ${r.cmd}", "cmd")
    }

    /** Alles, was erst *nach* der Antwort passiert. */
    private fun afterResponse(r: Request) {
        // Runs only after the reply is built, so the client gets "rebooting" or "pending" before
        // session and pending state are dropped.
        if (r.cmd == "sys.reboot") reboot("software")
        else if (r.cmd == "sys.factory_reset" && resetAuthorized) eraseAndRestart()
    }

    private fun getFwVersion(): String = if (labRadio) "0.3.0-lab.3-sim" else "0.3.0-sim"

    private fun bootData(reason: String): JsonObject = buildJsonObject {
        put("device_id", flash.deviceId)
        put("fw", getFwVersion())
        put("proto", "1.1")
        put("state", state)
        put("mock", false)
        put("radio_diagnostics", false)
        put("reset_reason", reason)
    }

    private fun reboot(reason: String) {
        // Running jobs are cancelled before the map is cleared, so none outlives its entry.
        pending.values.forEach { it.job?.cancel() }
        pending.clear()
        recent.clear()
        // Message refs start from a new random value after every boot.
        nextRef = randomRef()
        state = if (flash.provisioned) "locked" else "unprovisioned"
        identityPrivate = null
        session = null
        pairing = null
        // Used peer codes are remembered only until the next reboot.
        usedPeerCodes.clear()
        resetAuthorized = false
        bootAt = clock()
        emitEvent("sys.boot", bootData(reason))
    }

    /** `sys.factory_reset`: verlangt `confirm = ERASE` und eine erfolgreiche Authentifizierung;
     * gelöscht wird erst nach der Antwort in [afterResponse]. */
    private fun factoryReset(a: JsonObject): JsonObject {
        if (a.str("confirm") != "ERASE") {
            throw CommandError("E_CONFIRM_REQUIRED", "confirm must be ERASE", "confirm")
        }
        val method = a.str("method")
        // An absent method is accepted. If present, it must be app or master.
        if (a.containsKey("method") && method != "app" && method != "master") {
            throw CommandError("E_INVALID_ARG", "method must be app or master", "method")
        }
        if (method == "master") {
            throw CommandError("E_UNLOCK_FAILED", "the simulator has no master key")
        }
        // authenticate() throws on failure, leaving the vault state and resetAuthorized untouched.
        authenticate(a, WrapPurpose.RESET)
        lockVault("factory_reset")
        // Nothing is erased here. afterResponse() sees this flag and calls eraseAndRestart().
        resetAuthorized = true
        return buildJsonObject { put("pending", true) }
    }

    private fun eraseAndRestart() {
        store.wipe()
        // The new flash keeps only deviceId and peers; everything else takes SimFlash defaults, so
        // provisioned follows those defaults on reboot.
        save(SimFlash(deviceId = flash.deviceId, peers = flash.peers))
        // The unlock counters are reset along with the flash, so the wiped device starts without a
        // rate limit.
        failedUnlocks = 0
        rateLimitedUntil = 0
        reboot("software")
    }
}
