package ch.offgrid.android.domain

import ch.offgrid.android.analytics.AnalyticsEvent
import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Contact-pairing flow: keeps a live invite QR on screen, completes a scanned contact QR,
 * then confirms the new contact is active and fires the introductory PING.
 *
 * Persistence is abstracted behind [Store].
 */
class Pairing(
    private val antenna: AntennaManager,
    private val store: Store,
    private val scope: CoroutineScope,
    private val track: (AnalyticsEvent) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Persistence and observation the flow needs.
     */
    interface Store {
        /** Persists a freshly completed contact; returns its local id. */
        suspend fun save(deviceId: String, contact: JsonObject): Long

        /** Observes the contact's lifecycle state (e.g. "active"). */
        fun contactState(contactId: Long): Flow<String?>
    }

    private val _state = MutableStateFlow(PairingState())
    val state: StateFlow<PairingState> = _state.asStateFlow()

    // Written by coroutines and cleared by [finish]; volatile so each side sees the other's latest
    // write.
    @Volatile
    private var session: Session? = null
    private var refreshJob: Job? = null
    private var watchJob: Job? = null
    /** A still-running release from a previous [finish] — the next [begin] waits for it. */
    private var cancelJob: Job? = null

    fun begin(autoRenew: Boolean = true) {
        track(AnalyticsEvent.PairingStarted)
        refreshJob?.cancel()
        // Chain behind an in-flight teardown from [finish].
        val predecessor = cancelJob
        // The predecessor is captured before launching, so this loop waits only for a teardown
        // already started when [begin] was called.
        refreshJob = scope.launch {
            // Waiting here keeps the earlier pair.cancel from reaching the antenna after this loop
            // has issued a new session.
            predecessor?.join()
            while (true) {
                if (!antenna.state.value.ready) {
                    _state.update { it.copy(error = PairingError.ANTENNA_NOT_READY) }
                    // Suspends until the antenna reports ready; the readiness error is cleared
                    // once a code is shown.
                    antenna.state.first { it.ready }
                }
                // Only link failures are retried; any other exception ends the refresh job.
                val s = try {
                    currentSession()
                } catch (e: LinkCommandException) {
                    null
                } catch (e: LinkClosedException) {
                    null
                } catch (e: LinkTimeoutException) {
                    null
                }
                if (s == null) {
                    // No session yet — retry shortly.
                    delay(1_000)
                    continue
                }
                // codeVersion rises on every pass, even when an unexpired session is reused with
                // the same QR.
                _state.update { st ->
                    st.copy(
                        qr = s.qr,
                        expiresAt = s.expiresAt,
                        codeVersion = st.codeVersion + 1,
                        // Only a readiness error is cleared; other errors stay.
                        error = st.error.takeIf { it != PairingError.ANTENNA_NOT_READY },
                    )
                }
                // Without autoRenew, one code is shown and the loop stops.
                if (!autoRenew) return@launch
                val renewAt = s.expiresAt - RENEW_BEFORE_MS
                // With the default 300 s lifetime, renewAt is 240 s after issue, so the wait is
                // 240 000 ms. A session already within 60 s of expiry waits 1 s, then fails
                // [usable] and is replaced.
                val delayMs = (renewAt - now()).coerceAtLeast(1_000)
                // Sleep until the invite nears expiry or until a scan succeeds.
                withTimeoutOrNull(delayMs) { _state.first { it.scannedName != null } }
                // A successful scan stops the rotation, so the shown code stays put.
                if (_state.value.scannedName != null) return@launch
            }
        }
    }

    /**
     * Whether the session can still be shown: issued for the CURRENT antenna (counter +
     * identity) and with more than [RENEW_BEFORE_MS] of its lifetime left. Anything else is
     * stale and gets replaced.
     */
    private fun usable(s: Session?): Boolean {
        val ant = antenna.state.value
        return s != null && s.unlockCount == ant.unlockCount && s.deviceId == ant.deviceId &&
            s.expiresAt - now() > RENEW_BEFORE_MS
    }

    // A session from before a relock or from another antenna is never reused.
    private suspend fun currentSession(): Session = session.takeIf { usable(it) } ?: newSession()

    private suspend fun newSession(): Session {
        val result = antenna.call("pair.begin")
        val ant = antenna.state.value
        // A missing expires_s means 300 s (300 000 ms); a missing qr throws.
        val s = Session(
            qr = str(result, "qr")!!,
            expiresAt = now() + (int_(result, "expires_s") ?: 300) * 1_000L,
            unlockCount = ant.unlockCount,
            deviceId = ant.deviceId,
        )
        session = s
        return s
    }

    fun complete(qrText: String, replace: Boolean = false) {
        scope.launch {
            val text = qrText.trim()
            // Checked locally, so a malformed code never reaches the antenna.
            if (!looksLikeOffGridQr(text)) {
                _state.update { it.copy(error = PairingError.INVALID_QR) }
                return@launch
            }
            // Unlike [begin], this does not wait for readiness; it fails at once.
            if (!antenna.state.value.ready) {
                _state.update { it.copy(error = PairingError.ANTENNA_NOT_READY) }
                return@launch
            }
            val args = buildJsonObject {
                put("qr", text)
                if (replace) put("replace", true)
            }

            try {
                val result = try {
                    antenna.call("pair.complete", args)
                } catch (e: LinkCommandException) {
                    // Only E_NO_PAIRING earns one renewal and retry; other codes go to the outer
                    // handler.
                    if (e.error.code != "E_NO_PAIRING") throw e
                    // No pairing session on the antenna — renew once and retry.
                    renewSession()
                    try {
                        antenna.call("pair.complete", args)
                    } catch (e2: LinkCommandException) {
                        if (e2.error.code == "E_NO_PAIRING") {
                            // Still no pairing after renewing: report the code as used.
                            _state.update { it.copy(error = PairingError.CODE_USED) }
                            return@launch
                        }
                        throw e2
                    }
                }

                val contact = obj(result, "contact")!!
                val deviceId = antenna.state.value.deviceId!!
                val savedId = store.save(deviceId, contact)
                _state.update {
                    it.copy(
                        scannedName = str(contact, "name"),
                        scannedContactId = savedId,
                        error = null,
                        replaceCode = null,
                        pingSent = false,
                    )
                }
                // Started before the PING, so confirmation is tracked even if the PING fails.
                watchConfirmation(savedId)

                // Introductory PING to the new contact; set only when it was sent.
                val pinged = try {
                    // A closed link or timeout here reaches the outer handlers after the contact
                    // is already saved.
                    antenna.call("msg.send", Messaging.pingArgs(int_(contact, "contact_id")!!))
                    true
                } catch (e: LinkCommandException) {
                    false
                }
                // pingSent stays false unless the PING went out.
                _state.update { it.copy(pingSent = pinged) }
            } catch (e: LinkCommandException) {
                _state.update {
                    it.copy(
                        error = when (e.error.code) {
                            "E_CONTACT_EXISTS" -> PairingError.CONTACT_EXISTS
                            "E_SELF_PAIR" -> PairingError.SELF_PAIR
                            "E_INVALID_QR" -> PairingError.INVALID_QR
                            else -> PairingError.FAILED
                        },
                        // Keep the scanned code for a replace when the contact already exists.
                        replaceCode = if (e.error.code == "E_CONTACT_EXISTS") text else null,
                    )
                }
            } catch (e: LinkClosedException) {
                _state.update { it.copy(error = PairingError.ANTENNA_NOT_READY) }
            } catch (e: LinkTimeoutException) {
                // Timeouts are reported as a failure.
                _state.update { it.copy(error = PairingError.FAILED) }
            }
        }
    }

    /** Cancels and re-issues the pairing session. */
    private suspend fun renewSession() {
        try {
            antenna.call("pair.cancel")
        } catch (e: Throwable) {
            // Best effort.
        }
        // Read before the new session replaces it, so codeRenewed can compare old and new codes.
        val previous = _state.value.qr
        val s = newSession()
        _state.update { st ->
            st.copy(
                qr = s.qr,
                expiresAt = s.expiresAt,
                codeVersion = st.codeVersion + 1,
                // Set only when a previous code was replaced by a different one.
                codeRenewed = previous != null && previous != s.qr,
            )
        }
    }

    fun leave() {
        refreshJob?.cancel()
        watchJob?.cancel()
        // Resets every field, including errors and scan results, so the next [begin] starts blank.
        _state.value = PairingState()
    }

    /**
     * Leaves the screen and cancels the pairing session on the antenna.
     */
    fun finish() {
        leave()
        // Cleared so the next [begin] issues a new session instead of reusing the one being
        // cancelled.
        session = null
        // A later [begin] waits for this job.
        cancelJob = scope.launch {
            try {
                antenna.call("pair.cancel")
            } catch (e: Throwable) {
                // Best effort.
            }
        }
    }

    /** Dismisses the current error. */
    fun clearError() = _state.update { it.copy(error = null, replaceCode = null) }

    private fun watchConfirmation(contactId: Long) {
        // Only one watcher runs; a second completion replaces the first.
        watchJob?.cancel()
        // Runs on its own job, separate from the refresh job.
        watchJob = scope.launch {
            // Null and non-active states are skipped; this suspends until "active" or until
            // [leave] cancels it.
            store.contactState(contactId).first { it == "active" }
            _state.update { it.copy(confirmedContactId = contactId) }
            track(AnalyticsEvent.PairingCompleted)
        }
    }

    private data class Session(
        val qr: String,
        val expiresAt: Long,
        val unlockCount: Int,
        val deviceId: String?,
    )

    companion object {
        /** Checks for the "OG1" signature of a binary pairing code. */
        fun looksLikeOffGridQr(text: String): Boolean {
            // Any decoding failure counts as not a pairing code.
            val raw = runCatching { OgCrypto.unb64(text) }.getOrNull() ?: return false
            // At least 51 bytes with the "OG1" prefix.
            return raw.size >= 51 &&
                raw[0] == 0x4F.toByte() && raw[1] == 0x47.toByte() && raw[2] == 0x31.toByte()
        }

        /** How long before expiry the invite is rotated. */
        const val RENEW_BEFORE_MS = 60_000L
    }
}
