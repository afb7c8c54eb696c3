package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.TokenWrap
import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.Incoming
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkError
import ch.offgrid.android.link.LinkOpenException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.OpenError
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val TRANSFER_TOKEN = "transfer_token"
private const val TRANSFER_DEVICE = "transfer_device"

/**
 * Manages the session with the antenna module, built on a [LinkClient].
 *
 * Lock and session authority for the antenna: opens the vault with the derived unlock token
 * (sys.hello → sec.unlock), provisioning the device on first pairing, and counts failed unlock
 * attempts. Keeps the app's session: reacts to events pushed by the device and re-runs the
 * handshake when the device locks itself or reboots.
 */
class AntennaManager(
    private val scope: CoroutineScope,
    private val linkProvider: () -> Link?,
    private val tokenSource: UnlockTokenSource,
    private val settings: Settings,
    private val log: (String) -> Unit = {},
    internal val now: () -> Long = SystemNow,
) {
    private val _state = MutableStateFlow(AntennaState())
    val state: StateFlow<AntennaState> = _state.asStateFlow()
    lateinit var listener: AntennaListener

    private var client: LinkClient? = null
    private var sessionJob: Job? = null
    private var retryJob: Job? = null
    private var authFailures = 0
    private var lastAuthFailureAt = 0L
    private var rateLimitedInRow = 0

    // Read by call() outside the session coroutine. While non-null, a reset boot is pending and
    // locked errors start no relock.
    @Volatile
    private var resetBoot: CompletableDeferred<Unit>? = null

    private val unlockMutex = Mutex()
    private val relockMutex = Mutex()

    fun connect() {
        // Calling this while a setup is running or the session is ready does nothing, so repeated
        // taps start no second session.
        if (_state.value.busy || _state.value.ready) return
        retryJob?.cancel()
        val previous = sessionJob
        sessionJob = scope.launch {
            previous?.join() // never overlap session setups
            setPhase(AntennaPhase.CONNECTING, "Verbinde mit dem Antennen-Modul…")
            val link = linkProvider()
            if (link == null) {
                setPhase(AntennaPhase.DISCONNECTED, "Keine Antenne gefunden. Ist sie eingeschaltet?")
                scheduleRetry()
                return@launch
            }
            clearError()
            if (runSession(link) == SessionOutcome.RETRY) scheduleRetry()
        }
    }

    fun disconnect() {
        retryJob?.cancel()
        sessionJob?.cancel()
        // Nulling client makes any later call() throw LinkClosedException instead of using the
        // closed link.
        client?.close()
        client = null
        // Only the phase and session identity are reset; error fields stay as they were.
        _state.update {
            it.copy(
                phase = AntennaPhase.DISCONNECTED,
                deviceId = null,
            )
        }
    }

    /** Sets [phase]; [text] says what happens and goes to the log. */
    private fun setPhase(phase: AntennaPhase, text: String) {
        log(text)
        _state.update { it.copy(phase = phase) }
    }

    private fun clearError() = _state.update { it.copy(error = null, errorCode = null, retryAt = null) }

    /** Connects again after [RETRY_MS]; connect() and disconnect() cancel the wait. */
    private fun scheduleRetry() {
        retryJob?.cancel()
        retryJob = scope.launch { delay(RETRY_MS); connect() }
    }

    suspend fun call(cmd: String, args: JsonObject? = null): JsonObject {
        val c = client ?: throw LinkClosedException()
        // Only "sys."-prefixed commands may run before the session is ready; any other command
        // throws LinkClosedException until then.
        if (!_state.value.ready && !cmd.startsWith("sys.")) throw LinkClosedException()
        try {
            return c.call(cmd, args)
        } catch (e: LinkCommandException) {
            // The module lost its unlock while the session was ready: relock in the background
            if (e.error.code in LOCKED_CODES && _state.value.ready && resetBoot == null) {
                // runCatching keeps a failed relock from reaching the scope; the caller still gets
                // the original exception below.
                scope.launch { runCatching { callRelock(this@AntennaManager) } }
            }
            throw e
        }
    }

    // ─── connect → hello → monitor ──────────────────────────────────────────────

    /**
     * One complete session: find a device, open the link, say hello, then monitor
     * until the connection closes. Expected failures are reported through fail().
     */
    internal suspend fun runSession(link: Link): SessionOutcome {
        // Captured before the reset below so that lock, error and unlock history carry over
        // between sessions.
        val previous = state.value
        // Start from a fresh state but keep the last lock outcome, the last device
        // error and the unlock count.
        _state.value = AntennaState(phase = AntennaPhase.SEARCHING, kind = link.kind,
            lastLock = previous.lastLock, lastDeviceError = previous.lastDeviceError,
            unlockCount = previous.unlockCount)

        // 1. Find a device.
        val device = link.find()
        // This returns before any client or job exists, so there is nothing to clean up.
        if (device == null) { fail(AntennaError.NO_DEVICE); return SessionOutcome.DONE }

        _state.update {
            it.copy(
                phase = AntennaPhase.DEVICE_FOUND,
                deviceLabel = device.label,
            )
        }

        // 2. Open the transport.
        val session = try {
            link.open(device)
        } catch (e: LinkOpenException) {
            fail(
                when (e.error) {
                    OpenError.NO_DEVICE -> AntennaError.NO_DEVICE
                    OpenError.PERMISSION_DENIED -> AntennaError.PERMISSION_DENIED
                    OpenError.OPEN_FAILED -> AntennaError.OPEN_FAILED
                },
            )
            return SessionOutcome.DONE
        }

        _state.update {
            it.copy(
                phase = AntennaPhase.CONNECTING,
                activity = AntennaActivity.HELLO,
            )
        }

        val c = LinkClient(session, scope, log).also { client = it }
        // The event job starts before hello and is cancelled in finally on every exit path,
        // including exceptions not caught here.
        val rx = scope.launch { collectEvents(c, this@AntennaManager) }

        try {
            // 3. Hello.
            val hello = helloWithRetry(c)

            // 4. Compatibility gate: protocol major version 1, a device id, and no
            //    mock firmware.
            val major = str(hello, "proto")?.substringBefore('.')
            // Checks run in order and the first failure wins: "1.4" gives major "1", and a missing
            // "proto" gives null, which counts as a mismatch.
            when {
                major != PROTO_MAJOR ->
                    fail(AntennaError.PROTO_MISMATCH)
                str(hello, "device_id") == null ->
                    fail(AntennaError.NO_INFO)
                bool(hello, "mock") == true ->
                    fail(AntennaError.MOCK_FIRMWARE)
                else -> {
                    bringUp(c, hello)
                    // 5. Idle monitoring: a heartbeat runs until the link closes.
                    val hb = scope.launch { heartbeat(c) }
                    val closeCause = c.closed.await()
                    // The heartbeat stops once the link has closed.
                    hb.cancel()
                    // Don't overwrite an error that was already reported.
                    if (_state.value.phase != AntennaPhase.ERROR) {
                        // A non-null close cause reports LOST; otherwise fail() gets null.
                        fail(if (closeCause != null) AntennaError.LOST else null)
                    }
                }
            }
        } catch (f: UnlockFailure) {
            log("unlock failed: ${f.code}")
            failUnlock(c, f)
        } catch (e: LinkTimeoutException) {
            // Hello timed out.
            fail(AntennaError.NO_INFO)
        } catch (e: LinkClosedException) {
            fail(AntennaError.LOST)
        } catch (e: LinkCommandException) {
            // A command the device refused.
            log("session failed: ${e.error.code}")
            // The device's error code is passed along with the mapped error.
            fail(
                if (e.error.code == "E_PROTO_MISMATCH") AntennaError.PROTO_MISMATCH
                else AntennaError.REJECTED,
                e.error.code,
            )
        } finally {
            rx.cancel()
        }
        // A link that was lost or stopped answering is looked for again.
        val error = _state.value.error
        return if (error == AntennaError.LOST || error == AntennaError.UNRESPONSIVE) SessionOutcome.RETRY else SessionOutcome.DONE
    }

    private suspend fun bringUp(c: LinkClient, hello: JsonObject) {
        // A hello without device_id throws here, before any state is changed.
        val deviceId = hello.str("device_id")!!
        // Without a limits object the text limit is 83 bytes, and the input limit falls back to
        // this value.
        val maxText = hello.obj("limits")?.int_("max_text_bytes") ?: MessageLimits.DEFAULT_MAX_TEXT_BYTES
        // Keeps the chip name up to its first dash, e.g. "abc-def" gives "abc"; with no dash the
        // whole string is kept.
        val deviceLabel = hello.str("chip")?.substringBefore('-')
        val helloState = hello.str("state")
        val labRadio = hello.bool("lab_radio") == true

        // Seed the state from the hello before unlocking.
        _state.update { s ->
            s.copy(
                deviceLabel = deviceLabel ?: s.deviceLabel,
                fwVersion = hello.obj("fw")?.str("version"),
                fwBuild = hello.obj("fw")?.str("build"),
                deviceId = deviceId,
                maxTextBytes = maxText,
                textCodec = hello.str("text_codec") ?: "raw",
                maxTextInputBytes = hello.obj("limits")?.int_("max_text_input_bytes") ?: maxText,
                groups = GroupSupport.parse(hello),
                deviceState = helloState,
                activity = when (helloState) {
                    "unprovisioned" -> AntennaActivity.PROVISIONING
                    "locked" -> if (s.activity == AntennaActivity.RELOCKING) AntennaActivity.RELOCKING
                    else AntennaActivity.UNLOCKING
                    else -> s.activity
                },
                labRadio = labRadio,
                radioDiagnostics = hello.bool("radio_diagnostics") == true)
        }
        unlock(c, hello)

        // Lab radios select their text codec after unlocking.
        if (labRadio) selectTextCodec(c)

        // radio.get and id.get are required: their errors propagate and stop bring-up before
        // READY.
        val radioConfig = c.call("radio.get")
        val ownId = c.call("id.get")
        // The public key is persisted even if a later step fails.
        ownId.str("public_key")?.let { settings.put("own_public_key", it) }

        val status = optional(c, "sys.status")
        val mesh = optional(c, "mesh.get")
        val policy = optional(c, "sec.get_policy")

        // lab.get is only asked of lab-radio antennas.
        val labConfig = if (labRadio) optional(c, "lab.get")?.let { LabConfig.parse(it) } else null

        // Retry until the READY snapshot is built from the latest state: compareAndSet fails if
        // another update changed _state after it was read, so a concurrent change is never
        // overwritten and onReady fires once, after the winning write.
        while (true) {
            val old = _state.value
            // unlockCount grows only when the hello did not already report "unlocked"; a radio
            // last_error of 0 is stored as null.
            val claimed = _state.compareAndSet(old, old.copy(
                phase = AntennaPhase.READY,
                radio = RadioConfig.parse(radioConfig),
                nodeId = ownId.str("node_id"), deviceName = ownId.str("name"),
                deviceState = "unlocked", activity = null,
                mesh = mesh?.let { MeshConfig.parse(it) },
                lab = labConfig,
                textCodec = labConfig?.textCodec ?: old.textCodec,
                maxTextInputBytes = labConfig?.maxTextInputBytes ?: old.maxTextInputBytes,
                radioRunning = status?.obj("radio")?.bool("running"),
                radioError = status?.obj("radio")?.int_("last_error")?.takeIf { it != 0 },
                vaultStatus = status?.obj("storage")?.str("vault_status"),
                droppedEvents = status?.obj("queue")?.int_("dropped_events"),
                secureBoot = status?.obj("security")?.bool("secure_boot"),
                flashEncryption = status?.obj("security")?.bool("flash_encryption"),
                lockTimeoutS = policy?.int_("lock_timeout_s"),
                unlockCount = if (helloState == "unlocked") old.unlockCount else old.unlockCount + 1))
            if (claimed) {
                // listener is lateinit and must be set before bring-up reaches this point, or this
                // throws.
                listener.onReady(this, deviceId)
                break
            }
        }
    }

    /**
     * Optional read: command errors (logged) and timeouts answer null.
     */
    private suspend fun optional(c: LinkClient, cmd: String, args: JsonObject? = null): JsonObject? = try {
        c.call(cmd, args)
    } catch (e: LinkCommandException) {
        log("$cmd: ${e.error.code}")
        null
    } catch (_: LinkTimeoutException) {
        null
    }

    // Closes the link first. A null error means a plain disconnect rather than ERROR.
    private fun fail(error: AntennaError?, code: String? = null, retryAt: Long? = null) {
        client?.close(); client = null
        _state.update {
            it.copy(
                phase = if (error == null) AntennaPhase.DISCONNECTED else AntennaPhase.ERROR,
                error = error, errorCode = code, retryAt = retryAt,
            )
        }
        // A pending retry is only replaced when a new retry time is given; otherwise it keeps
        // running.
        if (retryAt != null) {
            retryJob?.cancel()
            retryJob = scope.launch { failAndRetry(retryAt, this@AntennaManager) }
        }
    }

    private suspend fun failUnlock(c: LinkClient, f: UnlockFailure) {
        when (f.error) {
            AntennaError.RATE_LIMITED -> {
                rateLimitedInRow++
                fail(f.error, f.code, AuthBackoff.retryAt(now(), authFailures, lastAuthFailureAt, rateLimitedInRow))
            }
            AntennaError.VAULT_ERROR -> {
                // surface the device's vault status before failing
                val status = optional(c, "sys.status")
                val vaultStatus = status?.obj("storage")?.str("vault_status")
                // Keeps the previous vault status when no new one is obtained.
                _state.update { it.copy(vaultStatus = vaultStatus ?: it.vaultStatus) }
                fail(f.error, f.code)
            }
            else -> fail(f.error, f.code)
        }
    }

    // --- hello with retries ---

    private suspend fun helloWithRetry(c: LinkClient): JsonObject {
        // Up to 16 tries of 500 ms each, so about 8 s of silence before giving up; any error other
        // than a timeout propagates at once.
        repeat(HELLO_ATTEMPTS) {
            try {
                return c.call("sys.hello", HELLO_ARGS, 500L)
            } catch (e: LinkTimeoutException) {
                // no answer yet: try again
            }
        }
        throw LinkTimeoutException("sys.hello")
    }

    // --- heartbeat ---

    internal suspend fun heartbeat(c: LinkClient) {
        var missed = 0
        while (true) {
            delay(HEARTBEAT_MS)
            try {
                c.call("sys.ping", timeoutMs = PING_TIMEOUT_MS)
                missed = 0
            } catch (e: LinkTimeoutException) {
                log("heartbeat timeout")
                // misses only count while ready and no reset is in progress
                if (state.value.ready && resetBoot == null && ++missed >= MAX_MISSED_PINGS) {
                    fail(AntennaError.UNRESPONSIVE); return
                }
            } catch (e: LinkCommandException) {
                // Any answer, even an error, resets the count, so only three timeouts in a row
                // fail the link.
                missed = 0 // answering with an error still counts as alive
            } catch (e: LinkClosedException) {
                // A closed link ends the heartbeat without calling fail.
                return
            }
        }
    }

    // --- unlock ---

    private suspend fun unlock(c: LinkClient, helloResult: JsonObject) {
        // Serialises unlocks so two callers never interleave vault opens on a link.
        unlockMutex.withLock {
            var error: LinkCommandException? = null
            var hello = helloResult
            // At most two attempts, and only a first failure with a code in RETRY_WITH_NEW_HELLO
            // gets a fresh hello; every other code stops the loop.
            for (attempt in 1..2) {
                try {
                    openVault(c, hello)
                    return
                } catch (e: LinkCommandException) {
                    error = e
                    // An already unlocked vault counts as success, not failure.
                    if (e.error.code == "E_ALREADY_UNLOCKED") return
                    if (attempt == 1 && e.error.code in RETRY_WITH_NEW_HELLO) {
                        hello = c.call("sys.hello", HELLO_ARGS)
                    } else break
                }
            }
            // Non-null here, because the loop only ends without returning after a catch has set
            // it.
            val e = error!!
            throw UnlockFailure(errorFor(e.error.code), e.error.code)
        }
    }

    /** Unlocks the vault from a sys.hello reply, provisioning the device if it is unprovisioned. */
    private suspend fun openVault(c: LinkClient, hello: JsonObject) {
        // A reply without device_id throws here, even when the state is already unlocked.
        val deviceId = hello.str("device_id")!!
        val deviceIdBytes = OgCrypto.unhex(deviceId)
        // Any other state, including a missing one, falls through to a normal unlock.
        when (hello.str("state")) {
            "unlocked" -> return
            "unprovisioned" -> { provision(c, hello, deviceId, deviceIdBytes); return }
        }
        try {
            val token = tokenSource.token(deviceIdBytes)
            authCall(c, "sec.unlock", wrapArgs(hello, token, deviceIdBytes))
            // If an unused transfer token was stashed but current unlock still worked, discard it.
            if (transferTokenFor(deviceId) != null) clearTransferToken()
            return
        } catch (e: LinkCommandException) {
            // Only an unlock failure falls back to the transfer token. Every other command error
            // propagates unchanged.
            if (e.error.code != "E_UNLOCK_FAILED") throw e
            // Device-transfer recovery: unlock with the stashed transfer token, then rotate to this
            // phone's own token.
            val transferToken = transferTokenFor(deviceId)
                ?: throw UnlockFailure(AntennaError.UNLOCK_FAILED, "E_UNLOCK_FAILED")
            // wrapArgs takes a sys.hello reply, so each token-bearing command here is wrapped
            // against its own fresh reply.
            val hello2 = c.call("sys.hello", HELLO_ARGS)
            authCall(c, "sec.unlock", wrapArgs(hello2, transferToken, deviceIdBytes))
            val hello3 = c.call("sys.hello", HELLO_ARGS)
            // Rotation uses c.call, not authCall, so its failure leaves the counters alone. The
            // transfer token is cleared only after rotation succeeds; if rotation throws, the
            // token stays stashed for the next attempt.
            c.call("sec.rotate_token", wrapArgs(hello3, tokenSource.token(deviceIdBytes), deviceIdBytes))
            clearTransferToken()
        }
    }

    /** A token-bearing command; counts unlock failures and resets the counters on success. */
    private suspend fun authCall(c: LinkClient, cmd: String, args: JsonObject): JsonObject =
        try {
            val r = c.call(cmd, args)
            authFailures = 0; rateLimitedInRow = 0
            r
        } catch (e: LinkCommandException) {
            if (e.error.code == "E_UNLOCK_FAILED") {
                // An unlock failure also ends any run of rate-limited replies.
                authFailures++; lastAuthFailureAt = now(); rateLimitedInRow = 0
            }
            throw e
        }

    private suspend fun provision(c: LinkClient, hello: JsonObject, deviceId: String, deviceIdBytes: ByteArray) {
        // An absent or invalid display name is sent as null.
        val name = (settings.get<String>("display_name"))?.takeIf { MessageLimits.isValidName(it) }
        authCall(c, "sec.provision", wrapArgs(hello, tokenSource.token(deviceIdBytes), deviceIdBytes, name))
        if (settings.get<String>("transfer_device") == deviceId) clearTransferToken()
    }

    /** The stashed transfer token, if it was stashed for [deviceId]. */
    private suspend fun transferTokenFor(deviceId: String): ByteArray? {
        val tokenB64 = settings.get<String>("transfer_token") ?: return null
        // A token stashed for another device is ignored.
        if (settings.get<String>("transfer_device") != deviceId) return null
        return OgCrypto.unb64(tokenB64)
    }

    /** The app token for the hex `deviceId`. */
    fun tokenFor(deviceId: String): ByteArray =
        tokenSource.token(OgCrypto.unhex(deviceId))

    private suspend fun clearTransferToken() {
        settings.remove(TRANSFER_TOKEN)
        settings.remove(TRANSFER_DEVICE)
    }

    /** Asks the device to use the wanted lab text codec unless it is empty
     *  or already active. */
    private suspend fun selectTextCodec(c: LinkClient) {
        val wanted = ""
        val current = _state.value.textCodec
        if (wanted.isEmpty() || wanted == current) return
        try {
            val set = c.call("lab.set", buildJsonObject { put("text_codec", wanted) })
            // Fields missing from the reply keep their previous values.
            _state.update {
                it.copy(
                    textCodec = set.str("text_codec") ?: it.textCodec,
                    maxTextInputBytes = set.int_("max_text_input_bytes")
                        ?: it.maxTextInputBytes,
                )
            }
        } catch (e: LinkCommandException) {
            // Best effort only: a rejected codec is just logged.
            log("text codec $wanted not applied: ${e.error.code}")
        }
    }

    suspend fun setMesh(changes: JsonObject): MeshConfig {
        // State changes only after the device accepts the change; if the call throws, the mesh
        // state stays as it was.
        val mesh = MeshConfig.parse(call("mesh.set", changes))
        _state.update { it.copy(mesh = mesh) }
        return mesh
    }

    suspend fun setLab(changes: JsonObject): LabConfig {
        val lab = LabConfig.parse(call("lab.set", changes))
        _state.update {
            // textCodec follows the lab reply as parsed, while maxTextInputBytes keeps its
            // previous value when the reply lacks it.
            it.copy(
                lab = lab,
                textCodec = lab.textCodec,
                maxTextInputBytes = lab.maxTextInputBytes ?: it.maxTextInputBytes,
            )
        }
        return lab
    }

    // Without reset no arguments are sent; with it the args are {"reset": true}.
    suspend fun radioStats(reset: Boolean = false): JsonObject =
        call("radio.stats", if (reset) buildJsonObject { put("reset", true) } else null)

    /** Re-reads radio, mesh and status; Lab Mode only when it is already on. */
    suspend fun refreshInfo() {
        val c = client ?: return
        // Refreshing does nothing without a client or before the link is ready.
        if (!_state.value.ready) return
        // Values that could not be read keep their previous state.
        val radio = optional(c, "radio.get")
        val mesh = optional(c, "mesh.get")
        val status = optional(c, "sys.status")
        // Lab settings are fetched only while labRadio is on; otherwise the previous lab value is
        // kept.
        val liveLab = if (!_state.value.labRadio) null
            else optional(c, "lab.get")?.let(LabConfig::parse)
        _state.update {
            // The update lambda can run more than once if the state changes concurrently, so
            // parsing here must have no side effects.
            it.copy(
                radio = radio?.let(RadioConfig::parse) ?: it.radio,
                mesh = mesh?.let(MeshConfig::parse) ?: it.mesh,
                lab = liveLab ?: it.lab,
                radioRunning = status?.obj("radio")?.bool("running") ?: it.radioRunning,
                radioError = if (status != null) {
                    // A reply with status but no readable radio.last_error clears the error, and a
                    // code of 0 also counts as no error.
                    status.obj("radio")?.int_("last_error")?.takeIf { e -> e != 0 }
                } else {
                    it.radioError
                },
                vaultStatus = status?.obj("storage")?.str("vault_status") ?: it.vaultStatus,
                droppedEvents = status?.obj("queue")?.int_("dropped_events") ?: it.droppedEvents,
            )
        }
    }

    private fun wrapArgs(
        hello: JsonObject,
        token: ByteArray,
        deviceId: ByteArray,
        name: String? = null,
        purpose: WrapPurpose = WrapPurpose.UNLOCK,
    ): JsonObject {
        // A hello without a session fails as E_NO_SESSION, which errorFor maps to NO_SESSION.
        val session = hello.obj("session")
            ?: throw LinkCommandException("sys.hello", LinkError("E_NO_SESSION", null, null))
        // The session must carry both device_eph_pub and nonce as base64.
        val wrapped = TokenWrap.wrap(
            token = token,
            deviceId = deviceId,
            deviceEphPub = OgCrypto.unb64(session.str("device_eph_pub")!!),
            nonce = OgCrypto.unb64(session.str("nonce")!!),
            purpose = purpose,
        )
        return buildJsonObject {
            put("app_eph_pub", OgCrypto.b64(wrapped.appEphPub))
            put("wrapped_token", OgCrypto.b64(wrapped.wrapped))
            // The name is sent only when one is given.
            name?.let { put("name", it) }
        }
    }

    // ───────────────────────────── factory reset ──────────────────────────

    /**
     * Erases the antenna. Tries this phone's unlock token first, then the stored transfer
     * token, until the antenna accepts one.
     */
    suspend fun factoryReset(): ResetResult {
        // Captured once, so every hello and reset call in this attempt uses the same link.
        val c = client ?: return ResetResult.NOT_CONNECTED
        val deviceId = _state.value.deviceId ?: return ResetResult.NOT_CONNECTED
        if (!_state.value.ready) return ResetResult.NOT_CONNECTED
        val dev = OgCrypto.unhex(deviceId)

        // This phone's token is tried before the transfer token. Null tokens are dropped, so the
        // list may be empty.
        val candidates = listOfNotNull(
            tokenSource.token(dev),
            transferTokenFor(deviceId),
        )

        val deferred = CompletableDeferred<Unit>()
        // Set before the first call. Every early return clears it, and only on DONE does it stay
        // pending for factoryResetSetUp.
        resetBoot = deferred
        // Whether the reset command has been sent with the current token.
        var reached = false
        try {
            for (candidate in candidates) {
                // A fresh hello for every attempt; its reply is wrapped into the reset args.
                val args = buildJsonObject {
                    put("confirm", "ERASE")
                    put("method", "app")
                    wrapArgs(c.call("sys.hello", HELLO_ARGS), candidate, dev,
                        purpose = WrapPurpose.RESET).forEach { (key, value) -> put(key, value) }
                }
                try {
                    // Set before the reset call, so from here on a timeout or a closed link maps
                    // to UNKNOWN rather than FAILED or NOT_CONNECTED. An E_UNLOCK_FAILED refusal
                    // clears it again before the next candidate.
                    reached = true
                    authCall(c, "sys.factory_reset", args)
                    // The transfer token is cleared only after the antenna has accepted the reset.
                    clearTransferToken()
                    break
                } catch (e: LinkCommandException) {
                    log("factory reset refused: ${e.error.code}")
                    when (e.error.code) {
                        "E_UNLOCK_FAILED" -> { reached = false; continue }
                        "E_UNKNOWN_CMD" -> { resetBoot = null; return ResetResult.UNSUPPORTED }
                        "E_RATE_LIMITED" -> { resetBoot = null; return ResetResult.RATE_LIMITED }
                        else -> { resetBoot = null; return ResetResult.FAILED }
                    }
                }
            }
            // Still false when there were no candidates, or when every candidate was refused with
            // E_UNLOCK_FAILED.
            if (!reached) {
                resetBoot = null
                return ResetResult.WRONG_PHONE
            }
            // Optimistically show the antenna as resetting.
            _state.update {
                it.copy(
                    phase = AntennaPhase.CONNECTING,
                    activity = AntennaActivity.RESETTING,
                )
            }
            // Launched in the manager's scope, so DONE is returned without waiting for the antenna
            // to boot again.
            scope.launch { factoryResetSetUp(this@AntennaManager, c, deferred) }
            return ResetResult.DONE
        } catch (e: LinkTimeoutException) {
            resetBoot = null; return if (reached) ResetResult.UNKNOWN else ResetResult.FAILED
        } catch (e: LinkClosedException) {
            resetBoot = null; return if (reached) ResetResult.UNKNOWN else ResetResult.NOT_CONNECTED
        }
    }

    /**
     * Suspend until the antenna is set up (Ready) or the wait times out.
     * Returns true only when Ready within the timeout.
     */
    suspend fun awaitSetUp(): Boolean {
        val reached = withTimeoutOrNull(SETUP_AFTER_RESET_TIMEOUT_MS) {
            // StateFlow replays its current value, so this returns at once if already Ready.
            state.first { it.phase == AntennaPhase.READY }
        }
        // A timeout yields null, which is not equal to READY and so gives false.
        return reached?.phase == AntennaPhase.READY
    }

    /** Run a set-up after a reset: wait (bounded) for the device to boot, then say hello
     * and bring the link up. */
    internal suspend fun setUpAfterReset(c: LinkClient, boot: CompletableDeferred<Unit>) {
        try {
            // Wait for the boot signal; go on after the timeout either way.
            withTimeoutOrNull(RESET_BOOT_TIMEOUT_MS) {
                boot.await()
            }
            // Cleared once the boot wait ends, whether signalled or timed out, before the hello
            // starts.
            resetBoot = null
            val hello = helloWithRetry(c)
            bringUp(c, hello)
        } catch (e: UnlockFailure) {
            // Only these four failure types are mapped to errors; any other exception, including
            // cancellation, propagates after the finally block.
            failUnlock(c, e)
        } catch (e: LinkTimeoutException) {
            fail(AntennaError.NO_INFO)
        } catch (e: LinkClosedException) {
            fail(AntennaError.LOST)
        } catch (e: LinkCommandException) {
            fail(AntennaError.REJECTED, e.error.code)
        } finally {
            // Repeated here so the field is also cleared when the boot wait itself throws, such as
            // on cancellation.
            resetBoot = null
        }
    }

    /** Handles an event pushed by the device. */
    internal suspend fun handleEvent(event: Incoming.Event) {
        // Read the pending reset once, so the whole event is judged against the same value even if
        // another coroutine sets or clears it meanwhile.
        val pendingReset = resetBoot
        when (event.name) {
            "sys.boot" -> {
                // While a reset is pending the reboot is expected: it ends the wait instead of triggering a relock.
                if (pendingReset != null) {
                    listener.onDeviceRebooted()
                    // Returning here keeps the ready branch below from also relocking for the same
                    // boot.
                    pendingReset.complete(Unit); return
                }
                // A ready device rebooted: record the restart and re-establish the session.
                if (state.value.ready) {
                    _state.update { it.copy(lastLock = LockEvent(REASON_RESTART, now())) }
                    listener.onDeviceRebooted()
                    relock()
                }
            }
            "sec.state" -> {
                when (str(event.data, "state")) {
                    "locked" -> {
                        // The device locked itself: record the reason and, unless a reset is pending,
                        // re-establish the session.
                        val reason = str(event.data, "reason") ?: "lock"
                        _state.update {
                            it.copy(
                                lastLock = LockEvent(reason, now()),
                                lockReason = reason,
                                deviceState = "locked",
                            )
                        }
                        // Reads the state after the update above; the update leaves ready
                        // unchanged.
                        if (pendingReset == null && state.value.ready) relock()
                    }
                    "unlocked" -> _state.update { it.copy(deviceState = "unlocked") }
                }
            }
            "error" -> {
                _state.update {
                    it.copy(lastDeviceError = str(event.data, "code"))
                }
                // The code is stored in the state and the event is still passed on.
                listener.onEvent(event)
            }
            else ->
                listener.onEvent(event)
        }
    }

    /**
     * Repeats the hello on the current link after the device locked and, if the device is no longer
     * unlocked, brings the session up again. Does nothing without a link or while a relock is already running.
     */
    internal suspend fun relock() {
        // The client is captured once, so the hello, bringUp and failUnlock all use the same client
        // even if the field changes.
        val c = client ?: return
        // tryLock instead of lock: a relock requested while one runs is dropped, not queued behind
        // it.
        if (!relockMutex.tryLock()) return
        try {
            // The hello reply tells whether the device is still unlocked.
            val hello = c.call("sys.hello", HELLO_ARGS)
            val helloState = str(hello, "state")
            // Even when the device still reports unlocked, a session that is not ready is brought
            // up again.
            if (helloState != "unlocked" || !state.value.ready) {
                _state.update { it.copy(phase = AntennaPhase.CONNECTING, activity = AntennaActivity.RELOCKING) }
                bringUp(c, hello)
            }
        } catch (e: UnlockFailure) {
            log("re-unlock failed: ${e.code}")
            failUnlock(c, e)
        } catch (e: LinkCommandException) {
            log("re-unlock failed: ${e.error.code}")
            fail(AntennaError.REJECTED, e.error.code)
        } catch (_: LinkTimeoutException) {
            // No answer does not mean the device is gone.
            fail(AntennaError.NO_INFO)
        } catch (_: LinkClosedException) {
            // The link went down while relocking; nothing to report here.
        } finally {
            // Only reached after tryLock succeeded, because both early returns come before the
            // try, so the mutex is never unlocked without being held.
            relockMutex.unlock()
        }
    }

    /** How a session ended: [RETRY] looks for the antenna again after [RETRY_MS]. */
    internal enum class SessionOutcome { DONE, RETRY }

    companion object {
        private const val HEARTBEAT_MS = 1000L
        private const val HELLO_ATTEMPTS = 16
        private const val MAX_MISSED_PINGS = 3
        private const val PING_TIMEOUT_MS = 2000L
        private const val PROTO_MAJOR = "1"
        const val REASON_RESTART = "restart"
        private const val RESET_BOOT_TIMEOUT_MS = 15000L
        private const val SETUP_AFTER_RESET_TIMEOUT_MS = 40000L
        private const val RETRY_MS = 5000L

        private val HELLO_ARGS: JsonObject = buildJsonObject {
            put("app", "offgrid-android")
            put("app_proto", "1.1")
        }
        private val RETRY_WITH_NEW_HELLO = setOf("E_NO_SESSION", "E_NOT_PROVISIONED", "E_ALREADY_PROVISIONED")
        /**
         * E_NOT_PROVISIONED also appears in RETRY_WITH_NEW_HELLO.
         */
        private val LOCKED_CODES = setOf("E_LOCKED", "E_NOT_PROVISIONED")

        /**
         * Any code not listed here becomes REJECTED.
         */
        private fun errorFor(code: String): AntennaError = when (code) {
            "E_UNLOCK_FAILED" -> AntennaError.UNLOCK_FAILED
            "E_RATE_LIMITED" -> AntennaError.RATE_LIMITED
            "E_PROTO_MISMATCH" -> AntennaError.PROTO_MISMATCH
            "E_NO_SESSION" -> AntennaError.NO_SESSION
            "E_INTERNAL" -> AntennaError.VAULT_ERROR
            else -> AntennaError.REJECTED
        }
    }
}
