package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.link.FramedLine
import ch.offgrid.android.link.LineFramer
import ch.offgrid.android.link.LinkCodec
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random
import kotlin.text.Regex

class SimulatedHeltec(
    private val store: SimFlashStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val timing: SimTiming = SimTiming(),
    val labRadio: Boolean = true,
) {

    companion object {
        private const val MAX_GROUPS = 8
        private const val MAX_GROUP_MEMBERS = 16
        private const val OGZ1_MAX_TEXT_INPUT_BYTES = 160
        private const val PAIR_RENEW_MS = 60_000L
        private const val PAIR_WINDOW_MS = 5 * 60_000L
        private const val RECENT_CAPACITY = 16
        const val FW_VERSION = "0.3.0-lab.3-sim"
        const val TEAM_FW_VERSION = "0.3.0-sim"
        const val PROTO = "1.1"
        private val NODE_ID = Regex("^[0-9A-Fa-f]{4}$")

        /**
         * Yields 1..2^30, so a reference is never 0.
         */
        private fun randomRef(): Int = Random.nextInt(1 shl 30) + 1
    }

    val deviceIdHex: String get() = flash.deviceId

    private val lock = Any()
    // On first start a random six-byte id is created and persisted before anything else reads
    // flash.
    private var flash: SimFlash = store.load() ?: SimFlash(OgCrypto.randomBytes(6).let(OgCrypto::hex)).also(store::save)
    private var state: String = if (flash.provisioned) "locked" else "unprovisioned"
    private var session: Pair<ByteArray, ByteArray>? = null
    private var lastActivity = clock()
    private var bootAt = clock()

    private var rxPackets = 0
    private var acksReceived = 0
    private var resends = 0
    private var retriesScheduled = 0
    private var txPackets = 0
    private var groupRxCtr = 0
    private var rateLimitedUntil = 0L
    private var failedUnlocks = 0
    private var pairing: Pair<ByteArray, Long>? = null
    private var resetAuthorized = false
    @Volatile private var hung = false
    @Volatile private var mockImage = false

    private var nextRef = randomRef()
    private val pending = LinkedHashMap<Int, SimPending>()
    private val recent = ArrayDeque<SimRecent>()
    private var identityPrivate: ByteArray? = null
    private val usedPeerCodes = HashMap<String, Long>()

    private var output: Channel<ByteArray>? = null
    private var watchdog: Job? = null
    private val afterResponseEvents = mutableListOf<ByteArray>()
    private val framer = LineFramer(strict = false)

    fun attach(): Channel<ByteArray> = synchronized(lock) {
        // Re-attaching closes the previous host channel, so only one reader receives output.
        output?.close()
        Channel<ByteArray>(Channel.UNLIMITED).also {
            output = it
            // The leading newline ends any partial line the host may have buffered before the boot
            // event.
            it.trySend("\n".encodeToByteArray())
            emitEvent("sys.boot", bootData("power_on"))
            startWatchdog()
        }
    }

    fun detach() = synchronized(lock) { output?.close(); output = null }

    // Simulates the USB cable being pulled: the outbound channel closes with an error.
    fun unplug() = synchronized(lock) {
        output?.close(IOException("USB device detached"))
        output = null
    }

    fun receive(bytes: ByteArray) {
        // While hung, incoming bytes are dropped without reaching the framer.
        if (hung) return
        for (line in synchronized(lock) { framer.feed(bytes) }) {
            when (line) {
                is FramedLine.Json -> {
                    val req = LinkCodec.decodeRequest(line.text)
                    if (req == null) {
                        send(LinkCodec.encodeResponseError(null, "E_PARSE", "invalid JSON"))
                        continue
                    }
                    // Only parsed requests count as activity. Malformed lines do not push back the
                    // idle lock.
                    synchronized(lock) { lastActivity = clock() }
                    val resp = try {
                        val data = synchronized(lock) { execute(req) }
                        LinkCodec.encodeResponseOk(req.id, data)
                    } catch (e: CommandError) {
                        LinkCodec.encodeResponseError(req.id, e.code, e.message ?: e.code, e.field)
                    }
                    send(resp)
                    // Events queued during execute are written only after the response, so the
                    // host always sees a command's reply before the events it caused.
                    // afterResponse runs after both.
                    synchronized(lock) {
                        afterResponseEvents.forEach { send(it) }
                        afterResponseEvents.clear()
                        afterResponse(req)
                    }
                }
                is FramedLine.TooLong ->
                    emitEvent("error", buildJsonObject {
                        put("code", "E_LINE_TOO_LONG")
                        put("message", "line exceeded 2048 bytes and was dropped")
                    })
                else -> {}
            }
        }
    }

    // With no host attached, output is discarded.
    private fun send(bytes: ByteArray) = output?.trySend(bytes)
    private fun uptime(): Long = clock() - bootAt

    private fun emitEvent(type: String, data: JsonObject) = send(LinkCodec.encodeEvent(type, uptime(), data))
    private fun emitAfterResponse(type: String, data: JsonObject) { afterResponseEvents += LinkCodec.encodeEvent(type, uptime(), data) }

    // Locks an unlocked vault once no request has arrived within the configured timeout.
    private fun startWatchdog() {
        // A second attach keeps the running watchdog rather than starting another loop.
        if (watchdog?.isActive == true) return
        watchdog = scope.launch {
            while (isActive) {
                delay(1000)
                synchronized(lock) {
                    val timeout = flash.lockTimeoutS
                    // A timeout of 0 disables the lock. With 30 s, the vault locks once more than
                    // 30000 ms pass without a request. The check runs once a second, so locking
                    // can lag by up to about a second.
                    if (state == "unlocked" && timeout > 0 && (clock() - lastActivity) > timeout * 1000L) {
                        lockVault("heartbeat_timeout")
                    }
                }
            }
        }
    }

}
