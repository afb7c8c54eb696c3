package ch.offgrid.android.domain

import ch.offgrid.android.link.Incoming
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.str
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Keeps the app's session with the antenna: reacts to events pushed by the device and re-runs the
 * handshake when the device locks itself or reboots.
 */
class AntennaManager(
    private val log: (String) -> Unit,
    internal val now: () -> Long,
) {

    private var client: LinkClient? = null
    /**
     * Must be assigned before the first event arrives; handleEvent calls it on several paths.
     */
    lateinit var listener: AntennaListener

    /** Set while a reset is pending; the next sys.boot completes it. */
    @Volatile
    private var resetBoot: CompletableDeferred<Unit>? = null

    private val _state = MutableStateFlow(AntennaState())
    val state: StateFlow<AntennaState> = _state

    private val relockMutex = Mutex(locked = false)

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
                    _state.update { it.copy(lock = LockEvent("restart", now())) }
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
                                lock = LockEvent(reason, now()),
                                lockReason = reason,
                                control = "locked",
                            )
                        }
                        // Reads the state after the update above; the update leaves ready
                        // unchanged.
                        if (pendingReset == null && state.value.ready) relock()
                    }
                    "unlocked" -> _state.update { it.copy(control = "unlocked") }
                }
            }
            "error" -> {
                _state.update {
                    it.copy(error = str(event.data, "code"))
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
        // The link is captured once, so the hello, bringUp and failUnlock all use the same client
        // even if the field changes.
        val link = this.client ?: return
        // tryLock instead of lock: a relock requested while one runs is dropped, not queued behind
        // it.
        if (!relockMutex.tryLock()) return
        try {
            // The hello reply tells whether the device is still unlocked.
            val hello = link.call("sys.hello", HELLO_ARGS)
            val ctrl = str(hello, "state")
            // Even when the device still reports unlocked, a session that is not ready is brought
            // up again.
            if (ctrl != "unlocked" || !state.value.ready) {
                _state.update { it.copy(phase = AntennaPhase.CONNECTING, activity = AntennaActivity.RELOCKING) }
                bringUp(link, hello)
            }
        } catch (e: UnlockFailure) {
            log("re-unlock failed: ${e.code}")
            failUnlock(link, e)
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

    companion object {
        private val HELLO_ARGS = buildJsonObject { put("client", JsonPrimitive(ENGINE_CLIENT_NAME)) }

        /** Maps the device's E_* codes to a UI-relevant enum; anything else is a generic rejection. */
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
