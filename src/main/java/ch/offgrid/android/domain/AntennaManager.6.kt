package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.TokenWrap
import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkError
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file is an excerpt of the AntennaManager class. It covers the code that sets the
// text codec, mesh and lab settings, refreshes the antenna status snapshot, and wraps
// tokens for the link. The rest of the class lives in other parts of the class.
// Members used here and declared elsewhere:
//   suspend fun call(cmd: String, args: JsonObject? = null): JsonObject
//   suspend fun optional(client: LinkClient, cmd: String, args: JsonObject? = null): JsonObject?
private const val TRANSFER_TOKEN = "transfer_token"
private const val TRANSFER_DEVICE = "transfer_device"

class AntennaManager(
    private val settings: Settings,
    private val tokenSource: UnlockTokenSource,
    private val log: (String) -> Unit = {},
) {
    private val _state = MutableStateFlow(AntennaState())
    val state: StateFlow<AntennaState> = _state

    /** The app token for the hex `deviceId`. */
    fun tokenFor(deviceId: String): ByteArray =
        tokenSource.token(OgCrypto.unhex(deviceId))

    private var client: LinkClient? = null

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
            val r = radio?.let(RadioConfig::parse) ?: it.radio
            it.copy(
                radio = r,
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
            devicePubRaw = OgCrypto.unb64(session.str("device_eph_pub")!!),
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

    // E_INTERNAL maps to VAULT_ERROR, and any unknown code maps to REJECTED.
    companion object {
        /** Maps a link error code to an [AntennaError]. */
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
