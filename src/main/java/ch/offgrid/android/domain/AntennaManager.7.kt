package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

enum class ResetResult {
    /** The antenna accepted the reset. */
    DONE,

    /** No stored token was accepted: each one was refused with E_UNLOCK_FAILED, or there was none. */
    WRONG_PHONE,

    /** Not connected or not ready, or the link closed before the reset command was sent. */
    NOT_CONNECTED,

    /** The link closed or timed out after the reset command was sent, before it was confirmed. */
    UNKNOWN,

    /** The antenna doesn't know the command. */
    UNSUPPORTED,

    /** The antenna refused the command as rate-limited. */
    RATE_LIMITED,

    /** Refused for another reason, or timed out before the reset command was sent. */
    FAILED,
}

class AntennaManager(
    private val scope: CoroutineScope,
    private val tokenSource: UnlockTokenSource,
    /** Receives diagnostic log lines. */
    private val log: (String) -> Unit,
) {
    private val _state = MutableStateFlow(AntennaState())
    val state: StateFlow<AntennaState> = _state.asStateFlow()

    private var client: LinkClient? = null

    /** Pending while a factory reset is in flight. */
    @Volatile private var resetBoot: CompletableDeferred<Unit>? = null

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
        // pending for resetAfterBoot.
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
                    lastCommand = "factory_reset",
                    activity = AntennaActivity.RESETTING,
                )
            }
            // Launched in the manager's scope, so DONE is returned without waiting for the antenna
            // to boot again.
            scope.launch { resetAfterBoot(c, deferred) }
            return ResetResult.DONE
        } catch (e: LinkTimeoutException) {
            resetBoot = null; return if (reached) ResetResult.UNKNOWN else ResetResult.FAILED
        } catch (e: LinkClosedException) {
            resetBoot = null; return if (reached) ResetResult.UNKNOWN else ResetResult.NOT_CONNECTED
        }
    }

    companion object {
        /**
         * sys.hello is always sent with an empty argument object.
         */
        private val HELLO_ARGS = buildJsonObject {}
    }
}
