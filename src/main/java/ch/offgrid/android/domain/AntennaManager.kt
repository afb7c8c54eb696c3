package ch.offgrid.android.domain

import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Manages the session with the antenna module, built on a [LinkClient]. */
class AntennaManager(
    private val scope: CoroutineScope,
    private val linkProvider: () -> Link?,
    private val tokenSource: UnlockTokenSource,
    private val settings: Settings,
    private val log: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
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
                sessionId = null,
                deviceId = null,
                firmwareVersion = null,
                pendingAction = null,
            )
        }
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
                scope.launch { runCatching { attemptRelock() } }
            }
            throw e
        }
    }

    companion object {
        private const val HEARTBEAT_MS = 1000L
        private const val HELLO_ATTEMPTS = 16
        private const val MAX_MISSED_PINGS = 3
        private const val PING_TIMEOUT_MS = 2000L
        private const val PROTO_MAJOR = "1"
        const val REASON_RESTART = "restart"
        private const val RESET_BOOT_TIMEOUT_MS = 15000L
        private const val SETUP_AFTER_RESET_TIMEOUT_MS = 40000L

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
