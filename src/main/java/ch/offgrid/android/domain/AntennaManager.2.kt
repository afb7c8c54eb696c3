package ch.offgrid.android.domain

import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkOpenException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.OpenError
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AntennaManager(
    private val linkProvider: () -> Link,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {

    private val _state = MutableStateFlow(AntennaState())
    /** Read-only view of the current antenna state. */
    val state: StateFlow<AntennaState> = _state

    private var client: LinkClient? = null

    // ─── connect → hello → monitor ──────────────────────────────────────────────

    /**
     * One complete session: find a device, open the link, say hello, then monitor
     * until the connection closes. Expected failures are reported through fail().
     */
    suspend fun runSession() {
        val link = linkProvider()
        // Captured before the reset below so that lock, error and unlock history carry over
        // between sessions.
        val previous = state.value
        // Start from a fresh state but keep the last lock outcome, the last device
        // error and the unlock count.
        _state.value = AntennaState(phase = AntennaPhase.SEARCHING, linkKind = link.kind,
            lastLock = previous.lastLock, lastDeviceError = previous.lastDeviceError,
            unlockCount = previous.unlockCount)

        // 1. Find a device.
        val device = link.find()
        // This returns before any client or job exists, so there is nothing to clean up.
        if (device == null) { fail(AntennaError.NO_DEVICE); return }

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
            return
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
        val rx = scope.launch { eventJob(c) }

        try {
            // 3. Hello.
            val hello = helloWithRetry(c)

            // 4. Compatibility gate: protocol major version 1, a device id, and no
            //    mock firmware.
            val major = str(hello, "proto")?.substringBefore('.')
            // Checks run in order and the first failure wins: "1.4" gives major "1", and a missing
            // "proto" gives null, which counts as a mismatch.
            when {
                major != "1" ->
                    fail(AntennaError.PROTO_MISMATCH)
                str(hello, "device_id") == null ->
                    fail(AntennaError.NO_INFO)
                bool(hello, "mock") == true ->
                    fail(AntennaError.MOCK_FIRMWARE)
                else -> {
                    bringUp(c, hello)
                    // 5. Idle monitoring: a heartbeat runs until the link closes.
                    val hb = scope.launch { heartbeat(c) }
                    val death = c.closed.await()
                    // The heartbeat stops once the link has closed.
                    hb.cancel()
                    // Don't overwrite an error that was already reported.
                    if (_state.value.phase != AntennaPhase.ERROR) {
                        // A non-null close cause reports LOST; otherwise fail() gets null.
                        fail(if (death != null) AntennaError.LOST else null)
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
    }
}
