package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AntennaManager(
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    internal val now: () -> Long = System::currentTimeMillis

    private val _state = MutableStateFlow(AntennaState())
    val state: StateFlow<AntennaState> = _state.asStateFlow()

    private var client: LinkClient? = null
    private var retryJob: Job? = null

    // failure tracking / backoff
    private var rateLimitedInRow = 0
    private var authFailures = 0
    private var lastAuthFailureAt: Long = 0L

    // non-null while an antenna reset is in progress
    @Volatile private var resetBoot: CompletableDeferred<Unit>? = null

    // Closes the link first. A null error means a plain disconnect rather than ERROR.
    private fun fail(error: AntennaError?, code: String? = null, retryAt: Long? = null) {
        client?.close(); client = null
        _state.update {
            it.copy(
                phase = if (error == null) AntennaPhase.DISCONNECTED else AntennaPhase.ERROR,
                error = error, code = code, retryAtEpochMs = retryAt,
            )
        }
        // A pending retry is only replaced when a new retry time is given; otherwise it keeps
        // running.
        if (retryAt != null) {
            retryJob?.cancel()
            retryJob = scope.launch { retryCheck(retryAt) }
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
        repeat(16) {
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
            delay(1_000)
            try {
                c.call("sys.ping", timeoutMs = 2000L)
                missed = 0
            } catch (e: LinkTimeoutException) {
                log("heartbeat timeout")
                // misses only count while ready and no reset is in progress
                if (state.value.ready && resetBoot == null && ++missed >= 3) {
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

    private val unlockMutex = Mutex()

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

    companion object {
        private val HELLO_ARGS = buildJsonObject { put(Cmd.A_PROTOCOL, 1) }
        private val RETRY_WITH_NEW_HELLO = setOf(Code.E_BAD_STATE)
    }
}
