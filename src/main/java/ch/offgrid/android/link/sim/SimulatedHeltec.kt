/*
 * Emulates a USB-attached radio device in-process, answering the same line-based JSON commands.
 * Bytes from the app pass through `receive`, are framed into lines and dispatched by command name
 * to handlers. The handlers read and replace one persisted `SimFlash` snapshot and push responses
 * and events into the channel returned by `attach`. One lock object guards all mutable state, and
 * every public entry point and every coroutine step takes it before touching flash, pending sends
 * or counters. The vault moves between unprovisioned, locked and unlocked through provisioning,
 * unlock, lock, the watchdog and reboot, and most commands refuse to run unless it is unlocked.
 * Queued sends get their own coroutines that consult virtual peers, which the scenario methods at
 * the end add and steer.
 */
package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.TokenWrap
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.FramedLine
import ch.offgrid.android.link.LineFramer
import ch.offgrid.android.link.LinkCodec
import ch.offgrid.android.link.MAX_LINE_BYTES
import ch.offgrid.android.link.Request
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.double
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.long_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import java.io.IOException
import java.util.LinkedHashMap
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Simuliertes Heltec-Device ohne Funk: beantwortet dieselben Befehle wie das Gerät und verwaltet
 * Pending-Nachrichten, Kontakte und Gruppen im simulierten Flash.
 */
class SimulatedHeltec(
    private val store: SimFlashStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val timing: SimTiming = SimTiming(),
    val labRadio: Boolean = true,
) {

    companion object {
        private const val MAGIC = "OG1"
        private const val MAX_GROUPS = 8
        private const val MAX_GROUP_MEMBERS = 16
        /**
         * Input budget for one text when the lab image uses the ogz1 codec. Without ogz1 the
         * budget falls back to the default on-air limit, as `maxTextInputBytes` shows.
         */
        private const val OGZ1_MAX_TEXT_INPUT_BYTES = 160
        /**
         * `pairBegin` in lab mode reuses an open pairing token only while more than this many
         * milliseconds of its window remain.
         */
        private const val PAIR_RENEW_MS = 60_000L
        /**
         * Lifetime of a pairing token, five minutes, counted from the `pair.begin` call that
         * created it.
         */
        private const val PAIR_WINDOW_MS = 5 * 60_000L
        /**
         * Upper bound on finished sends kept in `recent`; `finish` drops the oldest entry beyond
         * it.
         */
        private const val RECENT_CAPACITY = 16
        const val FW_VERSION = "0.3.0-lab.3-sim"
        const val TEAM_FW_VERSION = "0.3.0-sim"
        const val PROTO = "1.1"
        /**
         * Exactly four hex digits in either case, used to validate each entry of `ignore_nodes` in
         * `labSet`.
         */
        private val NODE_ID = Regex("^[0-9A-Fa-f]{4}$")

        /**
         * `nextInt(1 shl 30)` yields 0 to 1073741823, so the result lies in 1 to 1073741824.
         * Message refs therefore start positive, and `enqueue` counts upward from here after each
         * boot.
         */
        private fun randomRef(): Int = Random.nextInt(1 shl 30) + 1
    }

    // Read without taking the lock; it reflects whichever snapshot `flash` currently holds.
    val deviceIdHex: String get() = flash.deviceId

    private val lock = Any()
    // On first use a random 6-byte id, 12 hex characters, is written back at once, so later
    // instances built on the same store keep that device id.
    private var flash: SimFlash = store.load() ?: SimFlash(OgCrypto.randomBytes(6).let(OgCrypto::hex)).also(store::save)
    // Startup never begins unlocked: a provisioned flash starts locked, and `reboot` applies the
    // same rule.
    private var state: String = if (flash.provisioned) "locked" else "unprovisioned"
    // Device ephemeral private key and nonce from the latest `sys.hello`. `consumeToken` clears
    // it, so each hello allows one token unwrap.
    private var session: Pair<ByteArray, ByteArray>? = null
    // Time of the last parsed request; the watchdog compares it against `lockTimeoutS`, and
    // `unlock` resets it.
    private var lastActivity = clock()
    // Origin for `uptime`, which stamps every event. Only `reboot` moves it.
    private var bootAt = clock()

    // Radio counters reported by `radio.stats`; a reset there zeroes every one of them except
    // `groupRxCtr`.
    private var rxPackets = 0
    private var acksReceived = 0
    private var resends = 0
    private var retriesScheduled = 0
    private var txPackets = 0
    private var groupRxCtr = 0
    // Absolute clock time before which `authenticate` refuses any attempt. `registerFailure` sets
    // it, and `eraseAndRestart` clears it.
    private var rateLimitedUntil = 0L
    // Consecutive failed authentications. It drives the backoff in `registerFailure` and returns
    // to zero on success or erase.
    private var failedUnlocks = 0
    // Open pairing: the 16-byte salt embedded in our QR and its absolute expiry time in clock
    // milliseconds.
    private var pairing: Pair<ByteArray, Long>? = null
    // Set by a successful `factoryReset` in the same request, and read by `afterResponse` to
    // decide whether flash is erased. `reboot` clears it.
    private var resetAuthorized = false
    // When true, `receive` discards all incoming bytes before framing. It is volatile because
    // `receive` reads it outside the lock.
    @Volatile private var hung = false
    // Reported verbatim as the `mock` field of `sys.hello`.
    @Volatile private var mockImage = false

    // Next message reference; each `enqueue` takes the current value and increments it by one.
    private var nextRef = randomRef()
    // Insertion-ordered map from ref to pending send, so `msg.pending` lists the oldest send
    // first. Entries leave through `finish` or `reboot`.
    private val pending = LinkedHashMap<Int, SimPending>()
    // Finished sends, newest first, for the lab-only `recent` list of `msg.pending`.
    private val recent = ArrayDeque<SimRecent>()
    // Decoded identity private key, held in memory only while unlocked. `publicKey` dereferences
    // it with `!!`.
    private var identityPrivate: ByteArray? = null
    // Scanned peer QR strings, trimmed, mapped to the clock time after which the entry is purged
    // in `pairComplete`.
    private val usedPeerCodes = HashMap<String, Long>()

    private var output: Channel<ByteArray>? = null
    private var watchdog: Job? = null
    // Encoded events queued while a command executes. `receive` sends them right after that
    // command's response, so the client sees the reply first.
    private val afterResponseEvents = mutableListOf<ByteArray>()
    // Keeps a partial line buffered across `receive` calls, so a JSON line split over several USB
    // reads is reassembled.
    private val framer = LineFramer(dropFirstPartialLine = false)

    // Only one listener exists at a time: a previous channel is closed before the new one replaces
    // it. The unlimited capacity means `trySend` here never fails for lack of room.
    fun attach(): Channel<ByteArray> = synchronized(lock) {
        output?.close()
        Channel<ByteArray>(Channel.UNLIMITED).also {
            output = it
            // A bare newline goes out before the boot event. `bootAt` and the vault state are left
            // alone, so the event reports the current state and uptime.
            it.trySend("\n".encodeToByteArray())
            emitEvent("sys.boot", bootData("power_on"))
            // Starts the lock watchdog on the first attach; later attaches find it active and
            // leave it running.
            startWatchdog()
        }
    }

    // Closes the channel normally. Later `send` calls see a null output and drop their bytes.
    fun detach() = synchronized(lock) { output?.close(); output = null }

    // Simulates the USB cable being pulled: the outbound channel closes with an error.
    fun unplug() = synchronized(lock) {
        // Closing with a cause makes the consumer's receive or iteration on this channel fail with
        // that `IOException`, rather than ending quietly.
        output?.close(IOException("USB device detached"))
        output = null
    }

    // Processes complete lines in order, taking the lock separately for framing, parsing
    // bookkeeping, execution and the post-response flush, so background coroutines can interleave
    // between those steps.
    fun receive(bytes: ByteArray) {
        if (hung) return
        // `feed` returns only finished lines; trailing bytes without a line end stay buffered in
        // the framer for the next call.
        for (line in synchronized(lock) { framer.feed(bytes) }) {
            when (line) {
                is FramedLine.Json -> {
                    // An unparseable line gets an `E_PARSE` error with a null id, since no request
                    // id could be read.
                    val req = LinkCodec.decodeRequest(line.text)
                    if (req == null) {
                        send(LinkCodec.encodeResponseError(null, "E_PARSE", "invalid JSON"))
                        continue
                    }
                    // Any parsed request counts as activity, even one that then fails, so it
                    // pushes back the watchdog's lock timeout.
                    synchronized(lock) { lastActivity = clock() }
                    // Only `CommandError` is turned into an error response; any other exception
                    // thrown by a handler propagates out of `receive` to its caller.
                    val resp = try {
                        val data = synchronized(lock) { execute(req) }
                        LinkCodec.encodeResponseOk(req.id, data)
                    } catch (e: CommandError) {
                        LinkCodec.encodeResponseError(req.id, e.code, e.message ?: e.code, e.field)
                    }
                    // The response goes out before the queued events, then `afterResponse` may
                    // reboot or erase, so a resulting `sys.boot` event also follows the reply.
                    send(resp)
                    synchronized(lock) {
                        afterResponseEvents.forEach { send(it) }
                        afterResponseEvents.clear()
                        afterResponse(req)
                    }
                }
                is FramedLine.TooLong ->
                    emitEvent("error", buildJsonObject {
                        // An over-long line has no readable id, so it is reported as an `error`
                        // event rather than as a response. The framer has already dropped its
                        // bytes.
                        put("code", "E_LINE_TOO_LONG")
                        put("message", "line exceeded 2048 bytes and was dropped")
                    })
                else -> {}
            }
        }
    }

    // With no channel attached, output is discarded; the safe call then yields null instead of
    // failing.
    private fun send(bytes: ByteArray) = output?.trySend(bytes)
    // Milliseconds since the last boot, e.g. a boot at 10000 and a clock of 12500 give 2500.
    private fun uptime(): Long = clock() - bootAt

    private fun emitEvent(type: String, data: JsonObject) = send(LinkCodec.encodeEvent(type, uptime(), data))
    // The uptime stamp is taken now, at execution time, even though the bytes are sent only after
    // the response.
    private fun emitAfterResponse(type: String, data: JsonObject) { afterResponseEvents += LinkCodec.encodeEvent(type, uptime(), data) }

    // Locks an unlocked vault once no request has arrived within the configured timeout.
    private fun startWatchdog() {
        // One watchdog loop per instance. It polls once a second, so a vault locks up to about a
        // second after the deadline: with a 30 s timeout, the first poll more than 30000 ms after
        // `lastActivity` locks it. A timeout of 0 disables locking.
        if (watchdog?.isActive == true) return
        watchdog = scope.launch {
            while (isActive) {
                delay(1000)
                synchronized(lock) {
                    val timeout = flash.lockTimeoutS
                    if (state == "unlocked" && timeout > 0 && (clock() - lastActivity) > timeout * 1000L) {
                        lockVault("heartbeat_timeout")
                    }
                }
            }
        }
    }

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
            // Cancelling is allowed only while unlocked, which matches `lockVault` failing every
            // pending send on lock.
            requireUnlocked()
            // Accepts 1 to 4294967295. A value above `Int.MAX_VALUE` turns negative in `toInt`
            // below and so matches no pending ref, giving the not-pending error.
            val ref = r.args.long_("msg_ref")?.takeIf { it >= 1L && it < 4294967296L }
                ?: throw CommandError("E_INVALID_ARG", "msg_ref must be a positive integer", "msg_ref")
            val p = pending[ref.toInt()]
                ?: throw CommandError("E_INVALID_ARG", "message is not pending", "msg_ref")
            // Stops the delivery coroutine and defers the cancelled status event until after this
            // response, through `afterResponseEvents`.
            finish(p, "cancelled", null, true, true)
            buildJsonObject { put("state", "cancelled") }
        }
        "radio.get" -> radioJson()
        "radio.stats" -> { requireUnlocked(); radioStats(r.args.bool("reset") == true) }
        "sec.get_policy" -> { requireUnlocked(); buildJsonObject { put("lock_timeout_s", flash.lockTimeoutS) } }
        else -> executeRest(r)
    }

    // Second half of the dispatch. Any command name not matched here or in `execute` ends in
    // `E_UNKNOWN_CMD`, naming `cmd` as the field.
    private fun executeRest(r: Request): JsonObject = when (r.cmd) {
        "sec.provision" -> provision(r.args)
        "sec.unlock" -> unlock(r.args)
        "sec.lock" -> { requireUnlocked(); lockVault("lock"); buildJsonObject { put("state", "locked") } }
        "sec.rotate_token" -> rotate(r.args)
        "sec.set_policy" -> {
            requireUnlocked()
            // A missing or non-integer value is rejected before any range check.
            val timeout = r.args.int_("lock_timeout_s")
                ?: throw CommandError("E_INVALID_ARG", "lock_timeout_s missing", "lock_timeout_s")
            // Valid range is 0 to 3600 seconds, where 0 turns the watchdog lock off.
            if (timeout < 0 || timeout >= 3601) {
                throw CommandError("E_INVALID_ARG", "lock_timeout_s out of range", "lock_timeout_s")
            }
            // Persisted at once; the running watchdog reads the new value on its next poll.
            save(flash.copy(lockTimeoutS = timeout))
            buildJsonObject { put("lock_timeout_s", timeout) }
        }
        "pair.begin" -> pairBegin()
        "pair.complete" -> pairComplete(r.args)
        "pair.cancel" -> { requireUnlocked(); pairing = null; buildJsonObject { put("cancelled", true) } }
        "id.get" -> { requireUnlocked(); identity() }
        "id.set_name" -> {
            requireUnlocked()
            // The stored name is the trimmed form returned by `validName`.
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
            // Persists the rename, and the response is built from the same renamed copy.
            updateContact(c.copy(name = name))
            buildJsonObject { put("contact", contactJson(c.copy(name = name))) }
        }
        "contact.delete" -> {
            requireUnlocked()
            val c = contact(r.args)
            // The contact is looked up first, so an unknown id reports `E_NO_SUCH_CONTACT` even
            // when confirm is missing.
            if (r.args.bool("confirm") != true) {
                throw CommandError("E_CONFIRM_REQUIRED", "confirm must be true", "confirm")
            }
            // Offene Nachrichten an den Kontakt scheitern, bevor er gelöscht wird
            pending.values.filter { it.to == c.contactId }
                .forEach { finish(it, "failed", "contact_deleted", true, true) }
            // The slot becomes free for the next pairing. Virtual peers stay in flash, so
            // re-pairing the same key finds its peer again.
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
        // Runs under the lock after the response is sent. An erase happens only if `factoryReset`
        // authenticated during this very request and set `resetAuthorized`.
        if (r.cmd == "sys.reboot") reboot("software")
        else if (r.cmd == "sys.factory_reset" && resetAuthorized) eraseAndRestart()
    }

    // Lab images and team images report different firmware strings, chosen by the `labRadio`
    // constructor flag.
    private fun getFwVersion(): String = if (labRadio) FW_VERSION else TEAM_FW_VERSION

    // Captures the vault state at the moment of the event, so after `reboot` it shows the reset
    // state.
    private fun bootData(reason: String): JsonObject = buildJsonObject {
        put("device_id", flash.deviceId)
        put("fw", getFwVersion())
        put("proto", PROTO)
        put("state", state)
        put("mock", false)
        put("radio_diagnostics", false)
        put("reset_reason", reason)
    }

    // Drops every pending send without status events, since `pending` is cleared directly rather
    // than through `finish`. Flash, radio counters, failed-unlock count and rate limit all
    // survive; session, pairing, identity key and used peer codes do not.
    private fun reboot(reason: String) {
        pending.values.forEach { it.job?.cancel() }
        pending.clear()
        recent.clear()
        // A fresh random start, so refs from before the reboot are unlikely to recur.
        nextRef = randomRef()
        state = if (flash.provisioned) "locked" else "unprovisioned"
        identityPrivate = null
        session = null
        pairing = null
        usedPeerCodes.clear()
        resetAuthorized = false
        // Restarts uptime at zero before the boot event is stamped.
        bootAt = clock()
        emitEvent("sys.boot", bootData(reason))
    }

    /** `sys.factory_reset`: verlangt `confirm = ERASE` und eine erfolgreiche Authentifizierung;
     * gelöscht wird erst nach der Antwort in [afterResponse]. */
    private fun factoryReset(a: JsonObject): JsonObject {
        // Only the exact string `ERASE` passes. The check comes first, so a wrong confirm does not
        // consume the session.
        if (a.str("confirm") != "ERASE") {
            throw CommandError("E_CONFIRM_REQUIRED", "confirm must be ERASE", "confirm")
        }
        val method = a.str("method")
        // `method` is optional; when the key is present, only `app` or `master` pass this check.
        if (a.containsKey("method") && method != "app" && method != "master") {
            throw CommandError("E_INVALID_ARG", "method must be app or master", "method")
        }
        // The master path always fails here, before any session is consumed.
        if (method == "master") {
            throw CommandError("E_UNLOCK_FAILED", "the simulator has no master key")
        }
        // Consumes the session and unwraps under the reset purpose, counting a wrong token against
        // the rate limiter like an unlock.
        authenticate(a, WrapPurpose.RESET)
        // Locks immediately: pending sends fail and the locked `sec.state` event is sent directly,
        // so it reaches the client before this command's response.
        lockVault("factory_reset")
        resetAuthorized = true
        return buildJsonObject { put("pending", true) }
    }

    // Only the device id and the virtual peers carry over into the new snapshot. Every other field
    // takes `SimFlash` constructor defaults, and the rate limiter is cleared before rebooting.
    private fun eraseAndRestart() {
        store.wipe()
        save(SimFlash(deviceId = flash.deviceId, peers = flash.peers))
        failedUnlocks = 0
        rateLimitedUntil = 0
        reboot("software")
    }

    private fun hello(): JsonObject {
        // A fresh ECDH key and token nonce per hello.
        val devEph = OgCrypto.x25519PrivateKey()
        val nonce = OgCrypto.randomBytes(16)
        // Overwrites any earlier session, so only the nonce from the most recent hello can unwrap
        // a token.
        session = devEph to nonce
        return buildJsonObject {
            put("device", "heltec_wifi_lora_32_v3")
            put("chip", "ESP32-S3")
            put("device_id", flash.deviceId)
            putJsonObject("fw") { put("version", getFwVersion()); put("build", "simulator") }
            put("proto", PROTO)
            put("state", state)
            put("mock", mockImage)
            put("radio_diagnostics", false)
            putJsonArray("features") { add(JsonPrimitive("groups")) }
            put("authentication", "x25519-aes256gcm")
            put("config_storage", "nvs")
            // Lab radio images advertise their text codec.
            if (labRadio) {
                put("lab_radio", true)
                put("text_codec", flash.textCodec)
            }
            putJsonObject("session") {
                put("device_eph_pub", OgCrypto.b64(OgCrypto.x25519PublicKey(devEph)))
                put("nonce", OgCrypto.b64(nonce))
            }
            // Capacities listed here match the checks elsewhere: 32 contacts in `pairComplete`, 8
            // pending sends in `msgSend`, and the group limits in the companion.
            putJsonObject("limits") {
                put("max_line", MAX_LINE_BYTES)
                put("max_contacts", 32)
                put("max_text_bytes", MessageLimits.DEFAULT_MAX_TEXT_BYTES)
                put("pending_queue", 8)
                put("max_groups", MAX_GROUPS)
                put("max_group_members", MAX_GROUP_MEMBERS)
                put("max_group_text_bytes", 83)
                // Only lab radio images advertise a text-input budget.
                if (labRadio) put("max_text_input_bytes", maxTextInputBytes())
            }
            putJsonObject("recovery") {
                put("master", "ECDSA-P256-SHA256")
                put("app_wrap_label", "og-reset-wrap-v1")
            }
        }
    }

    // Heap, battery and security values are fixed. Counts of contacts, groups and queue are added
    // only while unlocked.
    private fun status(): JsonObject = buildJsonObject {
        put("state", state)
        put("uptime_ms", uptime())
        put("heap_free", 172_304)
        put("battery_mv", JsonNull)
        put("mock", false)
        putJsonObject("radio") {
            // Locked with relaying enabled, the radio runs relay-only.
            val relaying = state == "locked" && flash.relayEnabled && flash.relayWhenLocked
            put("running", state == "unlocked" || relaying)
            put("relay_only", relaying)
            put("initialized", true)
            put("last_error", 0)
        }
        putJsonObject("storage") {
            put("config_status", "loaded")
            put("writable", true)
            put("vault_status", if (flash.provisioned) "ready" else "missing")
            put("generation", 1)
        }
        putJsonObject("security") {
            put("secure_boot", false)
            put("flash_encryption", false)
        }
        if (state == "unlocked") {
            putJsonObject("contacts") { put("used", flash.contacts.size); put("capacity", 32) }
            putJsonObject("groups") { put("used", flash.groups.size); put("capacity", MAX_GROUPS) }
            putJsonObject("queue") {
                put("pending", pending.size); put("capacity", 8)
                put("dropped_events", 0); put("dropped_acks", 0)
            }
        }
    }

    /**
     * Consume the pending session and unwrap the app's wrapped token under
     * [purpose]. Burns the session regardless of outcome: one nonce gets one
     * shot. Returns the unwrapped token on success; throws E_NO_SESSION,
     * E_INVALID_ARG or E_UNLOCK_FAILED on failure.
     */
    private fun consumeToken(a: JsonObject, purpose: WrapPurpose = WrapPurpose.UNLOCK): ByteArray {
        // The session is cleared before the arguments are checked, so even a request missing
        // `app_eph_pub` uses up the hello.
        val (devEph, nonce) = session ?: throw CommandError("E_NO_SESSION", "call sys.hello first")
        session = null
        val appEph = str(a, "app_eph_pub")
            ?: throw CommandError("E_INVALID_ARG", "app_eph_pub missing", "app_eph_pub")
        val wrapped = str(a, "wrapped_token")
            ?: throw CommandError("E_INVALID_ARG", "wrapped_token missing", "wrapped_token")
        // Any failure in base64 decoding, hex decoding or unwrapping becomes the same
        // `E_UNLOCK_FAILED`, without the underlying cause.
        return try {
            TokenWrap.unwrap(
                wrapped = OgCrypto.unb64(wrapped),
                deviceId = OgCrypto.unhex(flash.deviceId),
                deviceEphPrivate = devEph,
                appEphPub = OgCrypto.unb64(appEph),
                nonce = nonce,
                purpose = purpose,
            )
        } catch (e: Exception) {
            throw CommandError("E_UNLOCK_FAILED", "unlock failed")
        }
    }

    /**
     * Authenticate a wrapped bearer token under [purpose]. One nonce = one
     * attempt; a wrong answer counts against the rate limiter.
     */
    private fun authenticate(a: JsonObject, purpose: WrapPurpose) {
        // Checked before the rate limiter, so calling without a hello neither burns anything nor
        // counts as a failure.
        if (session == null) throw CommandError("E_NO_SESSION", "call sys.hello first")
        // While rate-limited the session is still burned, so the client has to send a new hello
        // after the wait.
        if (clock() < rateLimitedUntil) {
            session = null
            throw CommandError("E_RATE_LIMITED", "too many failed attempts")
        }
        val token = try {
            consumeToken(a, purpose)
        } catch (e: CommandError) {
            // Only a wrong answer counts against the limiter, not arg errors.
            if (e.code == "E_UNLOCK_FAILED") registerFailure()
            throw e
        }
        // An unprovisioned device always fails here. The `&&` keeps `vaultSalt!!` from being
        // evaluated when there is no vault.
        val ok = flash.provisioned &&
            vaultCheck(token, OgCrypto.unb64(flash.vaultSalt!!)) == flash.vaultCheck
        if (!ok) {
            registerFailure()
            throw CommandError("E_UNLOCK_FAILED", "unlock failed")
        }
        // Success resets the failure streak. `rateLimitedUntil` is already in the past at this
        // point.
        failedUnlocks = 0
    }

    /** The stored check value: SHA-256 of a key derived from the token and salt. */
    private fun vaultCheck(token: ByteArray, salt: ByteArray): String {
        // Derives a 32-byte key with HKDF from the token, the salt and a fixed label, and stores
        // only the base64 SHA-256 of that key, so flash never holds the token itself.
        val key = OgCrypto.hkdfSha256(token, salt, "og-vault-v1".toByteArray(), 32)
        return OgCrypto.b64(OgCrypto.sha256(key))
    }

    /**
     * Provisioning: being able to unwrap the token **is** the authorization, so
     * there is no separate auth here. The token is consumed and recovered first,
     * so a bad token writes nothing.
     */
    private fun provision(a: JsonObject): JsonObject {
        // Allowed only once: any provisioned state, locked or unlocked, is refused.
        if (state != "unprovisioned") {
            throw CommandError("E_ALREADY_PROVISIONED", "device already has a vault")
        }
        // The session is consumed before the name is checked, so a bad name still requires a new
        // hello.
        val token = consumeToken(a)
        // The default name uses the last four hex characters of the device id, e.g. id
        // `a1b2c3d4e5f6` gives `Offgrid-e5f6`.
        val name = str(a, "name")?.let { validName(it) } ?: "Offgrid-${flash.deviceId.takeLast(4)}"
        val salt = OgCrypto.randomBytes(16)
        // A fresh identity, generated on-device.
        val priv = OgCrypto.x25519PrivateKey()
        // Stores the salt, the check value and the base64 identity key in one write, marking the
        // device provisioned.
        save(
            flash.copy(
                provisioned = true,
                vaultSalt = OgCrypto.b64(salt),
                vaultCheck = vaultCheck(token, salt),
                identityPrivate = OgCrypto.b64(priv),
                name = name,
            ),
        )
        identityPrivate = priv
        state = "unlocked" // provisioning leaves the vault open
        // Scheduled on the scope 20 ms later rather than queued in `afterResponseEvents`.
        emitLater(
            "sec.state",
            buildJsonObject { put("state", "unlocked"); put("reason", "provision") },
        )
        return openedJson()
    }

    // Shared reply of provision and unlock: identity fields, contact count and a fixed
    // running-radio block.
    private fun openedJson(): JsonObject = buildJsonObject {
        put("state", state)
        for ((k, v) in identity()) put(k, v)
        put("contacts", flash.contacts.size)
        putJsonObject("radio") { put("running", true); put("relay_only", false); put("last_error", 0) }
    }

    /** Reopen the vault with an authenticated token. */
    private fun unlock(a: JsonObject): JsonObject {
        // Only a locked vault can be unlocked; the other two states fail before any session is
        // consumed.
        when (state) {
            "unprovisioned" -> throw CommandError("E_NOT_PROVISIONED", "device has no vault")
            "unlocked" -> throw CommandError("E_ALREADY_UNLOCKED", "already unlocked")
        }
        authenticate(a, WrapPurpose.UNLOCK)
        // Restores the identity key from flash into memory; `publicKey` and everything derived
        // from it depend on this.
        identityPrivate = OgCrypto.unb64(flash.identityPrivate!!)
        state = "unlocked"
        // Restarts the watchdog countdown so the fresh unlock is not locked again at once.
        lastActivity = clock()
        emitLater(
            "sec.state",
            buildJsonObject { put("state", "unlocked"); put("reason", "unlock") },
        )
        return openedJson()
    }

    // Backoff starts at the third consecutive failure and doubles: 3 gives 2000 ms, 4 gives 4000,
    // 5 gives 8000, 8 gives 64000, capped to 60000. The shift stops growing at 5, so later
    // failures stay at 60 s.
    private fun registerFailure() {
        failedUnlocks++
        if (failedUnlocks >= 3) {
            val delay = (2_000L shl (failedUnlocks - 3).coerceAtMost(5)).coerceAtMost(60_000L)
            rateLimitedUntil = clock() + delay
        }
    }

    /**
     * Replace the vault's token with one unwrapped from the pending session,
     * under a fresh salt.
     */
    private fun rotate(a: JsonObject): JsonObject {
        // No separate authentication beyond being unlocked and unwrapping a token from a fresh
        // hello. Afterwards only the new token matches `vaultCheck`, and the identity key is
        // unchanged.
        requireUnlocked()
        val token = consumeToken(a)
        val salt = OgCrypto.randomBytes(16)
        save(flash.copy(vaultSalt = OgCrypto.b64(salt), vaultCheck = vaultCheck(token, salt)))
        return buildJsonObject { put("state", state); for ((k, v) in identity()) put(k, v) }
    }

    private fun requireLab() {
        // A non-lab image answers with the same code as a command it does not know.
        if (!labRadio) throw CommandError("E_UNKNOWN_CMD", "unknown command", "cmd")
    }

    // Passes only when the vault is open; unprovisioned and locked each get their own error code.
    private fun requireUnlocked() {
        when (state) {
            "unprovisioned" -> throw CommandError("E_NOT_PROVISIONED", "device has no vault")
            "locked" -> throw CommandError("E_LOCKED", "device is locked, call sec.unlock")
        }
    }

    // A no-op unless unlocked. Pending sends fail with reason `locked` and their events are sent
    // directly; the pairing and the in-memory identity key are cleared, while any hello session is
    // kept.
    private fun lockVault(reason: String) {
        if (state != "unlocked") return
        failAllPending("locked")
        pairing = null
        identityPrivate = null
        state = "locked"
        emitEvent("sec.state", buildJsonObject { put("state", "locked"); put("reason", reason) })
    }

    // Throws if the identity key is absent. Callers here either run after `requireUnlocked` or
    // right after `identityPrivate` has been set.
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
        // Trims first, then requires 1 to 24 UTF-8 bytes. For example `  Ana ` becomes `Ana`, and
        // twelve 2-byte characters fit exactly while thirteen do not.
        val n = name?.trim() ?: throw CommandError("E_INVALID_ARG", "name missing", "name")
        if (n.isEmpty() || MessageLimits.utf8Bytes(n) > 24)
            throw CommandError("E_INVALID_ARG", "name must be 1 to 24 bytes", "name")
        return n
    }

    // ===== Pairing ============================================================

    private fun pairBegin(): JsonObject {
        // Non-lab images always mint a new salt. In lab mode, a token begun 3 minutes ago has 120
        // s left and is reused, while one begun 4.5 minutes ago has 30 s left and is replaced.
        requireUnlocked()
        val now = clock()
        var p = pairing
        // In lab mode a live token with more than 60 s left is reused.
        if (p == null || !labRadio || (p.second - now) <= PAIR_RENEW_MS) {
            p = OgCrypto.randomBytes(16) to (now + PAIR_WINDOW_MS)
        }
        pairing = p
        // The payload is magic, 32-byte public key, 16-byte salt, then the UTF-8 name, which is
        // empty when no name is set. This is the layout `parseQr` reads back.
        val qr = MAGIC.toByteArray(Charsets.UTF_8) + publicKey() + p.first +
            (flash.name ?: "").toByteArray(Charsets.UTF_8)
        return buildJsonObject {
            put("qr", OgCrypto.b64(qr))
            put("qr_bytes", qr.size)
            // Remaining seconds, rounded down and reported as at least 1.
            put("expires_s", ((p.second - now) / 1000).coerceAtLeast(1))
        }
    }

    /** Copy of the live pairing salt, or null when no pairing is open. */
    fun pairingSalt(): ByteArray? = synchronized(lock) { pairing?.first?.copyOf() }

    // Runs the checks in order: open pairing, expiry, QR syntax, peer code reuse, self pairing,
    // existing contact, then capacity. Nothing is saved until all of them pass.
    private fun pairComplete(a: JsonObject): JsonObject {
        requireUnlocked()
        val p = pairing ?: throw CommandError("E_NO_PAIRING", "call pair.begin first")
        // Expiry is strict: a call at exactly the expiry time still passes.
        if (clock() > p.second) throw CommandError("E_NO_PAIRING", "pairing expired")

        val qrB64 = str(a, "qr") ?: throw CommandError("E_INVALID_ARG", "qr missing", "qr")
        val parsed = parseQr(qrB64) ?: throw CommandError("E_INVALID_QR", "bad QR payload", "qr")
        // The peer's salt is parsed but not used further here.
        val (peerPub, _, peerLabel) = parsed

        // Expired peer codes are dropped; in lab mode a code is accepted only once.
        usedPeerCodes.entries.removeAll { it.value < clock() }
        // Reuse is rejected only on lab images, although codes are recorded for both kinds of
        // image.
        if (labRadio && qrB64.trim() in usedPeerCodes)
            throw CommandError("E_NO_PAIRING", "peer code already used")

        if (peerPub.contentEquals(publicKey()))
            throw CommandError("E_SELF_PAIR", "QR contains my own key")

        val pem = OgCrypto.b64(peerPub)
        val existing = flash.contacts.firstOrNull { it.publicKey == pem }
        // Re-pairing a known key needs `replace = true`; it then keeps the existing contact id.
        if (existing != null && bool(a, "replace") != true)
            throw CommandError("E_CONTACT_EXISTS", "already paired")
        // The capacity check applies only to new contacts, since a replacement reuses its slot.
        if (existing == null && flash.contacts.size >= 32)
            throw CommandError("E_STORAGE_FULL", "no free contact slot")

        // Name precedence: an explicit valid `name`, then the label from the QR, then `Offgrid-`
        // plus the peer's node id.
        val name = str(a, "name")?.let { validName(it) }
            ?: peerLabel.ifBlank { "Offgrid-" + OgCrypto.nodeId(peerPub) }
        // A new contact takes the lowest free id from 1 to 32.
        val slot = existing?.contactId
            ?: (1..32).first { id -> flash.contacts.none { it.contactId == id } }

        // A matching virtual peer exists only for keys created by `addVirtualPeer`.
        val peer = flash.peers.firstOrNull { it.publicKey == pem }
        val fp = OgCrypto.fingerprint(publicKey(), peerPub)
        // Every new or replaced contact starts as `pending`; `activate` switches it to `active`
        // when traffic from the peer arrives.
        val contact = SimContact(
            contactId = slot, name = name, nodeId = OgCrypto.nodeId(peerPub),
            publicKey = pem, state = "pending", fingerprint = fp,
        )
        // Removes any entry in that slot and appends the new contact, so the list is not kept in
        // id order; `contactList` sorts it.
        save(flash.copy(contacts = (flash.contacts.filter { it.contactId != slot }) + contact))

        // One completion per `pair.begin`: the open pairing is consumed, and the scanned code is
        // remembered for five minutes.
        pairing = null
        usedPeerCodes[qrB64.trim()] = clock() + 300_000L

        // Node-id collision is computed over real pairings, never virtual peers.
        val collision = flash.contacts.count { it.nodeId == contact.nodeId } > 1
        val warnings = if (collision) listOf("node_id_collision") else emptyList()

        // Simulation: a virtual peer that was in range scans our QR too and
        // announces itself shortly after we finish scanning.
        if (peer != null && peer.scansBack && peer.inRange) {
            // Runs 1.5 s later under the lock. `incoming` then delivers the announcement only if
            // the vault is still unlocked and the peer is still reachable.
            scope.launch {
                delay(1500)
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
        // Input is trimmed before decoding; any decoding failure yields null, which the caller
        // turns into `E_INVALID_QR`.
        val bytes = runCatching { OgCrypto.unb64(qrB64.trim()) }.getOrNull() ?: return null
        // 51 bytes is the magic plus key plus salt, so the label may be empty.
        if (bytes.size < 51 || bytes[0] != 'O'.code.toByte() || bytes[1] != 'G'.code.toByte() || bytes[2] != '1'.code.toByte())
            return null
        val pub = bytes.copyOfRange(3, 35)
        val salt = bytes.copyOfRange(35, 51)
        val label = String(bytes.copyOfRange(51, bytes.size), Charsets.UTF_8)
        return Triple(pub, salt, label)
    }

    // ===== Contacts ===========================================================

    private fun contactList(a: JsonObject): JsonObject {
        // Pages through contacts sorted by id. The limit defaults to 10 and is clamped to 1..10,
        // so 50 gives 10 and 0 gives 1. `total` always counts all contacts.
        requireUnlocked()
        val offset = int_(a, "offset") ?: 0
        val limit = (int_(a, "limit") ?: 10).coerceIn(1, 10)
        val all = flash.contacts.sortedBy { it.contactId }
        return buildJsonObject {
            put("total", all.size); put("offset", offset)
            putJsonArray("contacts") { all.drop(offset).take(limit).forEach { add(contactJson(it)) } }
        }
    }

    // Needs an integer `contact_id`; an id not present in flash gives `E_NO_SUCH_CONTACT`.
    private fun contact(a: JsonObject): SimContact {
        val id = int_(a, "contact_id") ?: throw CommandError("E_INVALID_ARG", "contact_id missing", "contact_id")
        return flash.contacts.find { it.contactId == id }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $id")
    }

    // Replaces the contact with the same id and saves; an unknown id leaves the list unchanged but
    // still rewrites the store.
    private fun updateContact(c: SimContact) {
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
        // The stored RSSI is widened to a double for the JSON output; a missing value stays null.
        put("last_rssi", c.lastRssi?.toDouble())
        put("last_snr", c.lastSnr)
    }

    // ---- messaging ----

    private fun msgSend(a: JsonObject): JsonObject {
        // Validates everything before any state changes, in this order: contact, type and payload,
        // queue room, hops. Then it bumps the contact counter, queues the send and starts its
        // delivery coroutine.
        requireUnlocked()
        val id = int_(a, "to") ?: throw CommandError("E_INVALID_ARG", "to missing", "to")
        val contact = flash.contacts.find { it.contactId == id }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $id")
        val type = str(a, "type") ?: throw CommandError("E_INVALID_ARG", "type missing", "type")
        // The payload size per type feeds the reported airtime: the on-air text size, 3 bytes for
        // a reaction or 6 for a position.
        val bytesOnAir = when (type) {
            "text" -> {
                val text = str(a, "text") ?: throw CommandError("E_INVALID_ARG", "text missing", "text")
                val inputBytes = MessageLimits.utf8Bytes(text)
                if (inputBytes == 0) throw CommandError("E_INVALID_ARG", "text is empty", "text")
                val maxInputBytes = maxTextInputBytes()
                // The on-air size depends on the codec. With raw the input budget equals the
                // on-air limit; with ogz1 up to 160 input bytes pass if their encoded form fits.
                val onAir = MessageLimits.onAirTextBytes(text, codec(), maxInputBytes)
                if (
                    inputBytes > maxInputBytes ||
                    onAir > MessageLimits.DEFAULT_MAX_TEXT_BYTES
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
                // The target must be a JSON object; `emoji` only has to be present, and its value
                // is not checked.
                obj(a, "target") ?: throw CommandError("E_INVALID_ARG", "target missing", "target")
                if (!a.containsKey("emoji")) throw CommandError("E_INVALID_ARG", "emoji missing", "emoji")
                3
            }
            "geo" -> {
                val lat = double_(a, "lat") ?: throw CommandError("E_INVALID_ARG", "lat missing", "lat")
                val lon = double_(a, "lon") ?: throw CommandError("E_INVALID_ARG", "lon missing", "lon")
                // Both ranges are inclusive, so the poles and the antimeridian are accepted.
                if (lat !in -90.0..90.0) throw CommandError("E_INVALID_ARG", "lat out of range", "lat")
                if (lon !in -180.0..180.0) throw CommandError("E_INVALID_ARG", "lon out of range", "lon")
                6
            }
            else -> throw CommandError("E_INVALID_ARG", "unknown type", "type")
        }
        // The queue holds 8 sends, and the check comes after payload validation, so a full queue
        // hides no argument error.
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        // Acknowledgement defaults to on for text only, matching the `ack_default` reported by
        // `mesh.get`.
        val ack = bool(a, "ack") ?: (type == "text")
        // Hops are validated and echoed in the reply; delivery itself does not use them.
        val hops = int_(a, "hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        // The contact's send counter is bumped and persisted before queuing; nothing after this
        // point throws.
        val ctr = contact.txCtr + 1
        updateContact(contact.copy(txCtr = ctr))
        val p = enqueue(to = contact.contactId, type = type, ctr = ctr)
        // Payload plus 17 bytes of packet overhead.
        val packetBytes = bytesOnAir + 17
        // The coroutine needs the lock for every step, and `receive` holds it while this runs, so
        // delivery cannot start before this reply has been built.
        p.job = scope.launch { deliver(p, ack, a) }
        return buildJsonObject {
            put("msg_ref", p.ref)
            put("ctr", ctr)
            put("ack_requested", ack)
            put("hops", hops)
            put("state", "queued")
            put("bytes_on_air", packetBytes)
            // Estimate of 4 ms per byte plus 120 ms: a 20-byte on-air text gives a 37-byte packet
            // and 268 ms.
            put("est_airtime_ms", packetBytes * 4 + 120)
            if (labRadio && type == "text") {
                // True when the UTF-8 input exceeds the on-air limit. The raw codec rejects such
                // texts above, so this can be true only under ogz1.
                put("compressed", MessageLimits.utf8Bytes(str(a, "text")!!) > MessageLimits.DEFAULT_MAX_TEXT_BYTES)
            }
        }
    }

    // `to` is 0 for group sends, and `group` is set for group sends and syncs. `createdAt` drives
    // both the round-trip time and the lab park deadline.
    private fun enqueue(to: Int, type: String, ctr: Int?, group: Int? = null): SimPending {
        val p = SimPending(ref = nextRef++, to = to, type = type, ctr = ctr, createdAt = clock(), group = group)
        pending[p.ref] = p
        return p
    }

    // Shared status payload. `to` appears only for direct targets and `group_id` only for group
    // traffic; `extra` adds fields last.
    private fun statusData(
        p: SimPending,
        reason: String?,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        put("msg_ref", p.ref)
        if (p.to > 0) put("to", p.to)
        p.group?.let { put("group_id", it) }
        put("state", p.state)
        put("retry", p.retry)
        if (reason != null) put("reason", reason)
        extra()
    }

    // The identity check fails once the entry has been finished, cancelled or cleared by reboot.
    // Returning false tells the coroutine to stop. `sent` and `retrying` both count as transmitted
    // packets.
    private fun progress(p: SimPending, state: String, reason: String? = null): Boolean {
        if (pending[p.ref] !== p) return false
        p.state = state
        if (state == "sent") txPackets += 1
        if (state == "retrying") {
            txPackets += 1
            retriesScheduled += 1
        }
        emitEvent("msg.status", statusData(p, reason))
        return true
    }

    // Idempotent: only the call that actually removes this exact entry emits a status event and
    // records it in `recent`. `stop` cancels the delivery job, so callers inside that job pass
    // false.
    private fun finish(
        p: SimPending,
        state: String,
        reason: String?,
        afterResponse: Boolean = false,
        stop: Boolean = false,
        extra: JsonObjectBuilder.() -> Unit = {},
    ) {
        // `remove` returns whatever was stored under the ref; any other result means the send has
        // already ended.
        if (pending.remove(p.ref) !== p) return
        if (stop) p.job?.cancel()
        p.state = state
        val data = statusData(p, reason, extra)
        if (afterResponse) emitAfterResponse("msg.status", data)
        else emitEvent("msg.status", data)
        // The newest result goes first, and trimming from the end keeps only the newest 16.
        recent.addFirst(SimRecent(p.ref, state, reason))
        while (recent.size > RECENT_CAPACITY) recent.removeLast()
    }

    // The `pending` list follows queue order. The lab-only `recent` list shows finished sends,
    // newest first.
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

    // Runs the lifecycle of one direct send: first transmission, then either a fire-and-forget
    // finish or acknowledged attempts. After that, non-lab images fail with `timeout`, while lab
    // images park the send and resend until the park deadline.
    private suspend fun deliver(p: SimPending, acked: Boolean, send: JsonObject) {
        delay(timing.firstTxMs)
        // Stops quietly if the send was cancelled or failed during the first delay.
        val stillAlive = synchronized(lock) { progress(p, "sent") }
        if (!stillAlive) return

        // Group syncs take extra time before any acknowledgement can count.
        if (p.type == "group_sync") delay(timing.groupSyncMs)

        if (acked) {
            // `timing.retries` from `SimTiming` governs this loop, not the stored mesh setting.
            // With 2, attempt 0 waits `ackWaitMs`, and attempts 1 and 2 each emit `retrying` and
            // wait `retryMs`.
            for (attempt in 0..timing.retries) {
                if (attempt > 0) {
                    val advanced = synchronized(lock) {
                        p.retry = attempt
                        progress(p, "retrying")
                    }
                    if (!advanced) return
                }
                delay(if (attempt == 0) timing.ackWaitMs else timing.retryMs)
                if (tryDeliver(p, send)) return
            }
        } else {
            // An unacknowledged send ends as `sent` right away. The peer is looked up under the
            // lock, while any reply is produced outside it.
            val peer = synchronized(lock) {
                finish(p, "sent", null)
                peerFor(p.to)
            }
            if (peer != null && reachable(peer)) reactTo(peer, p.to, send, p.type)
            return
        }

        // Non-lab images give up after the last retry.
        if (!labRadio) {
            synchronized(lock) { finish(p, "failed", "timeout") }
            return
        }
        // Lab images keep the send as `waiting` with reason `no_ack` instead of failing it.
        val parked = synchronized(lock) { progress(p, "waiting", "no_ack") }
        if (!parked) return

        while (true) {
            // The deadline counts from creation: with `parkMs` 60000, creation at 1000 and a clock
            // of 40000, 21000 ms remain, and one step waits the smaller of that and `resendMs`.
            val remaining = p.createdAt + timing.parkMs - clock()
            if (remaining <= 0) {
                synchronized(lock) { finish(p, "failed", "timeout") }
                return
            }
            val stepWait = minOf(timing.resendMs, remaining)
            // Wait out one resend interval, or less when a message from the peer wakes it, before
            // the next attempt.
            withTimeoutOrNull(stepWait) {
                awaitWake(p)
            }
            // A resend counts only while the entry is still current.
            synchronized(lock) {
                if (pending[p.ref] === p) {
                    txPackets += 1
                    resends += 1
                }
            }
            if (tryDeliver(p, send)) return
        }
    }

    // Succeeds only when the send is still pending, its contact maps to a virtual peer that is
    // reachable and scans back, and the vault is unlocked. `return false` inside the inline
    // `synchronized` returns from the whole function.
    private suspend fun tryDeliver(p: SimPending, send: JsonObject): Boolean {
        val peer = synchronized(lock) {
            val current = peerFor(p.to)
            if (pending[p.ref] !== p || current == null || !reachable(current) ||
                !current.scansBack || state != "unlocked"
            ) {
                return false
            }
            acksReceived += 1
            rxPackets += 1
            // The round-trip time is reported as at least 1 ms, even when the clock has not moved.
            finish(p, "delivered", null) {
                put("hops", 0)
                put("rtt_ms", (clock() - p.createdAt).coerceAtLeast(1L))
            }
            // An acknowledgement from the peer also activates a contact still marked `pending`.
            activate(p.to, current)
            current
        }
        // The reply coroutine work runs outside the lock, because `reactTo` suspends.
        reactTo(peer, p.to, send, p.type)
        return true
    }

    // A position answers after 2.5 s with the peer's configured coordinates, if it has any. A text
    // answers after 3 s only when it contains `?` and the peer has canned replies.
    private suspend fun reactTo(peer: VirtualPeer, fromId: Int, send: JsonObject, toType: String) {
        when {
            toType == "geo" && peer.lat != null && peer.lon != null -> {
                delay(2500)
                synchronized(lock) {
                    incoming(peer, fromId, buildJsonObject {
                        put("type", "geo"); put("lat", peer.lat); put("lon", peer.lon)
                        put("alt_m", JsonNull); put("age_s", 10)
                    })
                }
            }
            toType == "text" && peer.replies.isNotEmpty() &&
                (str(send, "text")?.contains('?') == true) -> {
                delay(3000)
                synchronized(lock) {
                    // The `return` here leaves `reactTo` if the contact was deleted during the
                    // delay.
                    val contact = flash.contacts.firstOrNull { it.contactId == fromId } ?: return
                    // Replies rotate with the received counter: with 3 replies and `rxHighestCtr`
                    // 4, index 1 is chosen, and a null counter picks index 0.
                    val text = peer.replies[(contact.rxHighestCtr ?: 0) % peer.replies.size]
                    incoming(peer, fromId, buildJsonObject { put("type", "text"); put("text", text) })
                }
            }
        }
    }

    // Delivers a packet from a virtual peer as a received message.
    private fun incoming(peer: VirtualPeer, contactId: Int, body: JsonObject) {
        // Dropped silently when the vault is locked, or when the peer is out of range or on the
        // ignore list.
        if (state != "unlocked" || !reachable(peer)) return
        val contact = flash.contacts.firstOrNull { it.contactId == contactId } ?: return
        rxPackets += 1
        // The per-contact receive counter rises by one and is saved along with the peer's RSSI and
        // SNR.
        val ctr = (contact.rxHighestCtr ?: 0) + 1
        updateContact(contact.copy(rxHighestCtr = ctr, lastRssi = peer.rssi, lastSnr = peer.snr))
        emitEvent("msg.received", buildJsonObject {
            put("from", contactId)
            body.forEach { (key, value) -> put(key, value) }
            // Lab images tag received texts as not compressed.
            if (labRadio && str(body, "type") == "text") put("compressed", false)
            put("ctr", ctr)
            put("hops", 0)
            put("retry", 0)
            put("rssi", peer.rssi)
            put("snr", peer.snr)
        })
        activate(contactId, peer)
        // A received message wakes any pending send to this contact that is waiting.
        pending.values.filter { it.to == contactId && it.state == "waiting" }.forEach { it.wake.trySend(Unit) }
    }

    // The announcement a scanning-back peer sends after pairing: a reaction with a null emoji
    // aimed at ref 0, sent through `incoming` so that it activates the contact.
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

    // Moves a contact to `active` at most once; the `contact.state` event is emitted only on that
    // change.
    private fun activate(contactId: Int, peer: VirtualPeer) {
        val contact = flash.contacts.firstOrNull { it.contactId == contactId } ?: return
        if (contact.state == "active") return
        updateContact(contact.copy(state = "active", lastRssi = peer.rssi, lastSnr = peer.snr))
        emitEvent("contact.state", buildJsonObject { put("contact_id", contactId); put("state", "active") })
    }

    // A peer counts as reachable when it is in range and its node id is not listed in
    // `ignoreNodes`.
    private fun reachable(peer: VirtualPeer): Boolean =
        peer.inRange && !flash.ignoreNodes.contains(OgCrypto.nodeId(OgCrypto.unb64(peer.publicKey)))

    // Maps a contact to its virtual peer through the base64 public key; this is null for contacts
    // without a simulated peer.
    private fun peerFor(contactId: Int): VirtualPeer? {
        val c = flash.contacts.firstOrNull { it.contactId == contactId } ?: return null
        return flash.peers.firstOrNull { it.publicKey == c.publicKey }
    }

    private fun failAllPending(reason: String) {
        // Iterates over a copy, because `finish` removes entries from `pending` during the loop.
        pending.values.toList().forEach { finish(it, "failed", reason, stop = true) }
    }

    // The snapshot is built before any reset, so a resetting call reports the values it clears.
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
            // Sent acknowledgements mirror the receive count.
            put("acks_sent", rxPackets)
            put("acks_received", acksReceived)
            put("retries", retriesScheduled)
            // Each packet counts as 206 ms of airtime, e.g. 5 packets give 1030.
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
                // Lab images report 10 percent inside 869.4 to 869.65 MHz and 1 percent elsewhere;
                // team images always report 1.
                if (flash.freqMhz in 869.4..869.65) { 10 } else { 1 }
            } else 1)
            // Extra counters reported only by the lab radio.
            if (labRadio) {
                put("resends", resends)
                put("locked_buffered", 0)
                put("locked_expired", 0)
            }
        }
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

    // An absent key keeps the current value; a present key whose value is not a boolean is
    // rejected.
    private fun meshSetBoolArg(args: JsonObject, key: String, fallback: Boolean): Boolean =
        if (key in args) bool(args, key) ?: throw CommandError("E_INVALID_ARG", "$key must be a boolean", key) else fallback

    // An absent key keeps the current value; a present key that is not an integer inside `range`
    // is rejected.
    private fun meshSetIntArg(args: JsonObject, key: String, fallback: Int, range: IntRange): Int =
        if (key in args) int(args, key)?.takeIf { it in range }
            ?: throw CommandError("E_INVALID_ARG", "invalid configuration candidate", key) else fallback

    private fun meshSet(args: JsonObject): JsonObject {
        // All arguments are validated before anything is saved.
        val flash = flash
        // All new values come from the same local snapshot; any failing argument throws before
        // `save` runs.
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

    // Lab gating and the unlock check happen in the dispatch. Both keys are validated into a local
    // copy, and the snapshot is saved once at the end.
    private fun labSet(args: JsonObject): JsonObject {
        var current = flash
        if ("text_codec" in args) {
            val codec = str(args, "text_codec")
            // A present but null or non-string codec also fails this check.
            if (codec != "raw" && codec != "ogz1") {
                throw CommandError("E_INVALID_ARG", "text_codec must be raw or ogz1", "text_codec")
            }
            current = current.copy(textCodec = codec)
        }
        if ("ignore_nodes" in args) {
            // Non-string entries map to null, and the check below then rejects the whole list.
            val ids = (args["ignore_nodes"] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            if (ids == null || ids.size > 8 || ids.any { it == null || !NODE_ID.matches(it) }) {
                throw CommandError("E_INVALID_ARG", "ignore_nodes must be up to 8 four-hex-digit NodeIDs", "ignore_nodes")
            }
            // Stored uppercased and deduplicated, e.g. `ab12` and `AB12` become one `AB12`. An
            // empty array clears the list.
            current = current.copy(ignoreNodes = ids.filterNotNull().map { it.uppercase() }.distinct())
        }
        save(current)
        return labJson()
    }

    // Coding rate, preamble, sync word and the airtime estimate are fixed values.
    private fun radioJson(): JsonObject = buildJsonObject {
        put("freq_mhz", flash.freqMhz)
        put("bw_khz", flash.bwKhz)
        put("sf", flash.sf)
        put("cr", 5)
        put("tx_power_dbm", flash.txPowerDbm)
        put("preamble", 8)
        put("sync_word", 0x4F)
        put("est_airtime_ms_23b", 206)
        put("max_text_bytes", MessageLimits.DEFAULT_MAX_TEXT_BYTES)
    }

    // --- Radio / group commands ------------------------------------------------

    private fun radioSet(a: JsonObject): JsonObject {
        // Missing fields keep their stored values; frequency and spreading factor are checked
        // before anything is saved.
        val freq = double(a, "freq_mhz") ?: flash.freqMhz
        if (freq !in 150.0..960.0) throw CommandError("E_INVALID_ARG", "freq_mhz out of range", "freq_mhz")
        val sf = int(a, "sf") ?: flash.sf
        if (sf !in 5..12) throw CommandError("E_INVALID_ARG", "sf out of range", "sf")
        // Transmit power is stored as given when present.
        save(flash.copy(freqMhz = freq, sf = sf, txPowerDbm = int(a, "tx_power_dbm") ?: flash.txPowerDbm))
        return buildJsonObject {
            radioJson().forEach { (k, v) -> put(k, v) }
            putJsonArray("warnings") {
                // The warning is advisory: a frequency outside 863 to 870 MHz is already saved.
                if (freq !in 863.0..870.0) add(JsonPrimitive("outside_eu868"))
            }
        }
    }

    private fun group(a: JsonObject): SimGroup {
        // `group_id` must be an integer; an unknown id gives `E_NO_SUCH_GROUP`.
        val groupId = int(a, "group_id") ?: throw CommandError("E_INVALID_ARG", "group_id missing", "group_id")
        return flash.groups.find { it.groupId == groupId }
            ?: throw CommandError("E_NO_SUCH_GROUP", "no group $groupId")
    }

    private fun ownedGroup(a: JsonObject): SimGroup {
        val group = group(a)
        // Groups joined through an invitation have `owner = false`, so only groups created here
        // can be synced or changed.
        if (!group.owner) throw CommandError("E_INVALID_ARG", "only the owner changes the group", "group_id")
        return group
    }

    private fun updateGroup(g: SimGroup) {
        save(flash.copy(groups = flash.groups.map { if (it.groupId == g.groupId) g else it }))
    }

    private fun groupJson(g: SimGroup, withMembers: Boolean) = buildJsonObject {
        put("group_id", g.groupId)
        put("gid", g.gid)
        put("name", g.name)
        put("epoch", g.epoch)
        put("owner", g.owner)
        put("owner_contact_id", g.ownerContactId)
        put("member", g.ownMember)
        // The count includes this node, which is not stored in `members`.
        put("member_count", g.members.size + 1)
        if (withMembers) {
            putJsonArray("members") {
                // This node is listed first, with its own node id and a null contact id.
                add(buildJsonObject {
                    put("member", g.ownMember)
                    put("node_id", nodeId())
                    put("contact_id", JsonNull)
                })
                g.members.forEach { m ->
                    add(buildJsonObject {
                        put("member", m.member)
                        put("node_id", m.nodeId)
                        put("contact_id", m.contactId)
                    })
                }
            }
        }
    }

    // Only non-string integers pass, so `"3"` or `2.5` fail. The size comparison rejects
    // duplicates, e.g. `[2,2]`. An empty array passes, and callers check for that themselves.
    private fun intList(a: JsonObject, key: String): List<Int> {
        val array = a[key] as? JsonArray ?: throw CommandError("E_INVALID_ARG", "$key missing", key)
        val values = array.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.contentOrNull?.toIntOrNull() }
        if (values.any { it == null } || values.distinct().size != array.size)
            throw CommandError("E_INVALID_ARG", "$key must be distinct integers", key)
        return values.filterNotNull()
    }

    // Member indexes are consecutive from `firstIndex`. Any unknown contact aborts the whole
    // command before anything is saved.
    private fun membersFor(contactIds: List<Int>, firstIndex: Int): List<SimGroupMember> =
        contactIds.mapIndexed { i, contactId ->
            val contact = flash.contacts.find { it.contactId == contactId }
                ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $contactId")
            SimGroupMember(firstIndex + i, contact.nodeId, contact.contactId)
        }

    // The lowest unused group id from 1 to 8, or null when all are taken.
    private fun freeGroupSlot(): Int? = (1..MAX_GROUPS).firstOrNull { id -> flash.groups.none { it.groupId == id } }

    private fun groupCreate(a: JsonObject): JsonObject {
        requireUnlocked()
        val name = str(a, "name")?.trim() ?: ""
        if (name.isEmpty() || MessageLimits.utf8Bytes(name) > 24)
            throw CommandError("E_INVALID_ARG", "name must be 1 to 24 bytes", "name")
        val ids = intList(a, "members")
        // At most 15 contacts, because this node is member 0 and a group holds 16.
        if (ids.isEmpty() || ids.size > 15)
            throw CommandError("E_INVALID_ARG", "1 to 15 members", "members")
        val members = membersFor(ids, firstIndex = 1)
        val groupId = freeGroupSlot() ?: throw CommandError("E_STORAGE_FULL", "all group slots are used")
        // A new group gets an 8-character uppercase hex gid, epoch 1, and this node as owner with
        // index 0.
        val group = SimGroup(
            groupId = groupId,
            gid = OgCrypto.hex(OgCrypto.randomBytes(4)).uppercase(),
            name = name,
            epoch = 1,
            owner = true,
            ownMember = 0,
            members = members,
        )
        save(flash.copy(groups = flash.groups + group))
        return buildJsonObject { put("group", groupJson(group, withMembers = true)) }
    }

    private fun groupList(): JsonObject {
        requireUnlocked()
        return buildJsonObject {
            putJsonArray("groups") {
                flash.groups.sortedBy { it.groupId }.forEach { add(groupJson(it, withMembers = false)) }
            }
            put("total", flash.groups.size)
        }
    }

    // Sends the owned group's key material to one member as an acknowledged direct send. It uses
    // and bumps that contact's counter, the same one direct messages use.
    private fun groupSync(a: JsonObject): JsonObject {
        requireUnlocked()
        val group = ownedGroup(a)
        val contactId = int(a, "contact_id") ?: throw CommandError("E_INVALID_ARG", "contact_id missing", "contact_id")
        val contact = flash.contacts.find { it.contactId == contactId }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $contactId")
        if (group.members.none { it.contactId == contactId })
            throw CommandError("E_INVALID_ARG", "contact is not a member", "contact_id")
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        val hops = int(a, "hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        val ctr = contact.txCtr + 1
        updateContact(contact.copy(txCtr = ctr))
        // The send is tagged with the group so that `newEpoch` and `groupDelete` can cancel it.
        val p = enqueue(contactId, "group_sync", ctr, group.groupId)
        p.job = scope.launch { deliver(p, true, a) }
        return buildJsonObject {
            put("msg_ref", p.ref)
            put("ctr", ctr)
            put("ack_requested", true)
            put("hops", hops)
            put("state", "queued")
            // Size and airtime are fixed for a sync.
            put("bytes_on_air", 50)
            put("est_airtime_ms", 320)
        }
    }

    /** Moves the group to the next epoch with the given members. */
    private fun newEpoch(
        g: SimGroup,
        members: List<SimGroupMember>,
    ): SimGroup {
        // Epochs stop at 255: a group at 254 can advance once more, after which changes fail.
        if (g.epoch >= 255) throw CommandError("E_BUSY", "epoch 255 reached, create a new group")
        val ng = g.copy(epoch = g.epoch + 1, members = members)
        // Pending syncs of the old epoch are cancelled.
        pending.values.filter { it.type == "group_sync" && it.group == g.groupId }
            .forEach { finish(it, "cancelled", null, true, true) }
        // Saved after the old syncs are cancelled; their cancelled events go out after the
        // response.
        updateGroup(ng)
        return ng
    }

    private fun groupAdd(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = ownedGroup(a)
        val add = intList(a, "members")
        // Duplicates within the list are already rejected by `intList`; this rejects contacts that
        // are already members.
        if (add.isEmpty() || add.any { c -> g.members.any { it.contactId == c } }) {
            throw CommandError("E_INVALID_ARG", "members must be new contacts", "members")
        }
        // The size check counts this node: 10 stored members plus 1 plus 6 new gives 17 and is
        // refused.
        if (g.members.size + 1 + add.size > MAX_GROUP_MEMBERS) throw CommandError("E_INVALID_ARG", "a group takes 16 members", "members")
        // New indexes continue after the highest existing one, so members 1, 2 and 5 make the next
        // index 6.
        val first = (g.members.maxOfOrNull { it.member } ?: 0) + 1
        val ng = newEpoch(g, g.members + membersFor(add, first))
        return buildJsonObject { put("group", groupJson(ng, true)) }
    }

    private fun groupRemove(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = ownedGroup(a)
        val remove = intList(a, "members")
        // Removal is by member index, not contact id; index 0 is this node and cannot be removed.
        if (remove.isEmpty() || remove.any { it == 0 || g.members.none { m -> m.member == it } }) {
            throw CommandError("E_INVALID_ARG", "members must be member indexes other than 0", "members")
        }
        val rest = g.members.filter { it.member !in remove }
        // At least one other member must remain besides this node.
        if (rest.isEmpty()) throw CommandError("E_INVALID_ARG", "at least 2 members stay", "members")
        return buildJsonObject { put("group", groupJson(newEpoch(g, rest), true)) }
    }

    // Any group can be deleted, owned or joined. Every pending send for it, syncs and group
    // messages alike, is cancelled after the response.
    private fun groupDelete(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = group(a)
        if (a.bool("confirm") != true) throw CommandError("E_CONFIRM_REQUIRED", "confirm must be true", "confirm")
        pending.values.filter { it.group == g.groupId }
            .forEach { finish(it, "cancelled", null, true, true) }
        val groups = flash.groups.filter { it.groupId != g.groupId }
        save(flash.copy(groups = groups))
        return buildJsonObject { put("deleted", true) }
    }

    // Works for any known group. Receipts are refused, text is limited to the on-air limit without
    // a codec, and delivery is a single timed transmission.
    private fun groupSend(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = group(a)
        val type = a.str("type") ?: throw CommandError("E_INVALID_ARG", "type missing", "type")
        if (a.bool("ack") == true) throw CommandError("E_INVALID_ARG", "group messages have no receipts", "ack")
        val len = when (type) {
            "text" -> {
                val text = a.str("text") ?: throw CommandError("E_INVALID_ARG", "text missing", "text")
                val n = MessageLimits.utf8Bytes(text)
                if (n == 0) throw CommandError("E_INVALID_ARG", "text is empty", "text")
                if (n > MessageLimits.DEFAULT_MAX_TEXT_BYTES) throw CommandError("E_TOO_LONG", "text is $n bytes", "text")
                n
            }
            "geo" -> {
                if (a.double_("lat") == null || a.double_("lon") == null) {
                    throw CommandError("E_INVALID_ARG", "lat and lon missing", "lat")
                }
                6
            }
            else -> throw CommandError("E_INVALID_ARG", "type must be text or geo", "type")
        }
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        val hops = a.int_("hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        // The group shares one send counter.
        val ctr = g.txCtr + 1
        updateGroup(g.copy(txCtr = ctr))
        // Target 0 marks a group send, so its status events carry `group_id` and no `to`.
        val p = enqueue(0, type, ctr = ctr, group = g.groupId)
        // After the first transmission delay, the send counts as a packet and ends as `sent`,
        // without any earlier progress event.
        p.job = scope.launch {
            delay(timing.firstTxMs)
            synchronized(lock) {
                txPackets++
                finish(p, "sent", null)
            }
            // A question gets an answer from the first reachable member.
            if (type == "text" && a.str("text")!!.contains('?')) {
                val (from, peer) = synchronized(lock) {
                    // The first member that has a contact with a reachable virtual peer answers.
                    g.members.firstNotNullOfOrNull { m -> m.contactId?.let(::peerFor)?.takeIf(::reachable)?.let { m to it } }
                } ?: return@launch
                delay(3000)
                // The answer is that peer's first canned reply, or `Ok` when it has none.
                synchronized(lock) { groupIncoming(g.groupId, from, peer.replies.firstOrNull() ?: "Ok") }
            }
        }
        return buildJsonObject {
            put("msg_ref", p.ref)
            put("ctr", ctr)
            put("ack_requested", false)
            put("hops", hops)
            put("state", "queued")
            put("bytes_on_air", len + 17)
            put("est_airtime_ms", (len + 17) * 4 + 120)
        }
    }

    /** Emits a received group text if the device is unlocked and knows the group. */
    private fun groupIncoming(
        group: Int,
        from: SimGroupMember,
        text: String,
    ) {
        // Dropped when locked or when the group has since been deleted. The receive counter is
        // shared by all groups and held only in memory.
        if (state != "unlocked") return
        if (flash.groups.none { it.groupId == group }) return
        rxPackets++
        emitEvent(
            "group.received",
            buildJsonObject {
                put("type", "text")
                put("text", text)
                put("group_id", group)
                put("member", from.member)
                put("node_id", from.nodeId)
                put("from", from.contactId)
                put("ctr", ++groupRxCtr)
                put("retry", 0)
                put("hops", 0)
                put("rssi", -72.0)
                put("snr", 9.0)
            },
        )
    }

    // ------------------------------------------------------------------ scenario injection

    /** Add a simulated radio peer and return its QR token. */
    fun addVirtualPeer(
        name: String, rssi: Int, scansBack: Boolean = true,
        inRange: Boolean = true, reply: List<String> = emptyList(),
        lat: Double? = null, lon: Double? = null,
    ): String = synchronized(lock) {
        // Creates a fresh keypair and salt. SNR follows RSSI: above -100 gives 7.5, while -100 or
        // lower gives 2.0.
        val priv = OgCrypto.x25519PrivateKey()
        val pub = OgCrypto.x25519PublicKey(priv)
        val salt = OgCrypto.randomBytes(16)
        val peer = VirtualPeer(
            publicKey = OgCrypto.b64(pub), privateKey = OgCrypto.b64(priv),
            salt = OgCrypto.b64(salt),
            name = name, rssi = rssi, snr = if (rssi > -100) 7.5 else 2.0,
            scansBack = scansBack, inRange = inRange, replies = reply,
            lat = lat, lon = lon,
        )
        // Peers live in flash, so they survive reboots and factory resets.
        save(flash.copy(peers = flash.peers + peer))
        // "OG1" + public key + salt + name
        val qr = OgCrypto.b64(byteArrayOf(0x4F, 0x47, 0x31) + pub + salt + name.toByteArray())
        // Token bytes before base64: 3 prefix bytes, the public key, 16 salt bytes, then the
        // UTF-8 name.
        qr // token
    }

    /** A peer sends a text message to you (simulates inbound mesh traffic). */
    fun peerSays(contactId: Int, text: String) = synchronized(lock) {
        // Does nothing for a contact without a virtual peer; `incoming` applies the lock and
        // reachability checks.
        val peer = peerFor(contactId) ?: return@synchronized
        incoming(peer, contactId, buildJsonObject {
            put("type", "text"); put("text", text)
        })
    }

    /** A peer sends YOU a group invitation (simulates a third node). The group is
     *  joined after the group sync delay; returns its slot. */
    fun peerInvites(contactId: Int, name: String, others: List<String> = emptyList()): Int = synchronized(lock) {
        // A missing contact or a full slot table throws `IllegalStateException` to the caller. The
        // slot is picked now, while the group is stored only later.
        val contact = flash.contacts.firstOrNull { it.contactId == contactId }
            ?: error("no contact $contactId")
        val slot = freeGroupSlot() ?: error("all group slots are used")
        // member 0 is the inviter, member 1 is this node, the others follow from 2
        val members = listOf(SimGroupMember(0, contact.nodeId, contact.contactId)) +
            others.mapIndexed { i, cid -> SimGroupMember(i + 2, cid.uppercase(), null) }
        val group = SimGroup(
            groupId = slot, gid = OgCrypto.hex(OgCrypto.randomBytes(4)).uppercase(),
            name = name, epoch = 1, owner = false,
            ownMember = 1, members = members, ownerContactId = contact.contactId,
        )
        // The join lands after the group sync delay, and only if the vault is unlocked at that
        // moment; otherwise the invitation is dropped without an event.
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
        // An unknown group or member index is ignored; `groupIncoming` then applies the unlock
        // check.
        val group = flash.groups.firstOrNull { it.groupId == groupId } ?: return@synchronized
        val sender = group.members.firstOrNull { it.member == member } ?: return@synchronized
        groupIncoming(groupId, sender, text)
    }

    /** Flip a peer's mesh reachability. */
    fun setPeerInRange(contactId: Int, inRange: Boolean) = synchronized(lock) {
        // Updates every virtual peer whose key matches the contact. `reachable` reads this flag on
        // its next check.
        val c = flash.contacts.firstOrNull { it.contactId == contactId } ?: return@synchronized
        save(flash.copy(peers = flash.peers.map {
            if (it.publicKey == c.publicKey) it.copy(inRange = inRange) else it
        }))
    }

    /** Simulate a hardware power cycle. */
    fun powerCycle() = synchronized(lock) { reboot("power_on") }

    // ------------------------------------------------------------------ internals

    private fun codec() = if (labRadio) flash.textCodec else "raw"
    // Because non-lab images always use raw, the 160-byte budget applies only to lab images set to
    // ogz1.
    private fun maxTextInputBytes() = if (codec() == "ogz1") OGZ1_MAX_TEXT_INPUT_BYTES else MessageLimits.DEFAULT_MAX_TEXT_BYTES

    // Reports the stored codec together with the input budget it implies.
    private fun labJson(): JsonObject = buildJsonObject {
        put("text_codec", flash.textCodec)
        put("max_text_input_bytes", maxTextInputBytes())
        put("node_id", nodeId())
        put("fw", getFwVersion())
        putJsonArray("ignore_nodes") { flash.ignoreNodes.forEach { add(JsonPrimitive(it)) } }
    }

    // The event goes out 20 ms later under the lock, into whichever channel is attached at that
    // moment.
    private fun emitLater(name: String, data: JsonObject) {
        scope.launch {
            delay(20)
            synchronized(lock) { emitEvent(name, data) }
        }
    }

    // Every change replaces the whole snapshot: memory first, then the store.
    private fun save(newFlash: SimFlash) {
        flash = newFlash
        store.save(newFlash)
    }
}
