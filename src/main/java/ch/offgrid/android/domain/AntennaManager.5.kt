package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonObject

// Members used here but declared elsewhere in the class:
//   HELLO_ARGS (companion object)
//   private suspend fun clearTransferToken()
//   private fun wrapArgs(base: JsonObject, bs: ByteArray, bs1: ByteArray, s: String? = null, purpose: WrapPurpose? = null): JsonObject

/**
 * Lock and session authority for the antenna.
 *
 * Opens the vault with the derived unlock token (sys.hello → sec.unlock), provisioning the device
 * on first pairing, and counts failed unlock attempts.
 */
class AntennaManager(
    private val transport: Transport,
    private val vault: LocalVault,
    private val tokenSource: UnlockTokenSource,
    private val settings: Settings,
    private val now: () -> Long,
    private val observePairingFinal: suspend (ByteArray) -> Unit = {},
) {
    private val link = LinkManager(transport, settings, now)
    private var authFailures = 0
    private var client: LinkClient? = null
    private var lastAuthFailureAt = 0L
    private var rateLimitedInRow = 0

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
}
