package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class AntennaManager(
    private val settings: Settings,
    private val log: (String) -> Unit = {},
) {
    // -------- public surface --------

    lateinit var listener: AntennaListener

    // -------- internals --------

    private val _state = MutableStateFlow(AntennaState(lastDeviceAddr = settings.lastDeviceAddr()))

    private val state: StateFlow<AntennaState> = _state

    @Throws(LinkTimeoutException::class)
    private suspend fun bringUp(c: LinkClient, hello: JsonObject) {
        // A hello without device_id throws here, before any state is changed.
        val deviceId = hello.str("device_id")!!
        // Without a limits object the text limit is 83 bytes, and the input limit falls back to
        // this value.
        val maxText = hello.obj("limits")?.int_("max_text_bytes") ?: 83
        // Keeps the chip name up to its first dash, e.g. "abc-def" gives "abc"; with no dash the
        // whole string is kept.
        val deviceLabel = hello.str("chip")?.substringBefore('-')
        val helloState = hello.str("state")
        val labRadio = hello.bool("lab_radio") == true

        // Seed the state from the hello before unlocking.
        _state.update { s ->
            s.copy(
                deviceLabel = deviceLabel ?: s.deviceLabel,
                antennaFwVersion = hello.obj("fw")?.str("version"),
                antennaFwBuild = hello.obj("fw")?.str("build"),
                deviceId = deviceId,
                maxTextBytes = maxText,
                textCodec = hello.str("text_codec") ?: "raw",
                maxTextInputBytes = hello.obj("limits")?.int_("max_text_input_bytes") ?: maxText,
                antennaGroupFw = GroupSupport.parse(hello),
                antennaState = helloState,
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
        val antennaConfig = c.call("radio.get")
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
                radio = RadioConfig.parse(antennaConfig),
                nodeId = ownId.str("node_id"), shortName = ownId.str("name"),
                ownLoad = null, linkRssi = null, ownPublicKey = null,
                antennaState = "unlocked", activity = null,
                antennaMesh = mesh?.let { MeshConfig.parse(it) },
                lab = labConfig,
                textCodec = labConfig?.textCodec ?: old.textCodec,
                maxTextInputBytes = labConfig?.maxTextInputBytes ?: old.maxTextInputBytes,
                radioRunning = status?.obj("radio")?.bool("running"),
                radioLastError = status?.obj("radio")?.int_("last_error")?.takeIf { it != 0 },
                vaultStatus = status?.obj("storage")?.str("vault_status"),
                droppedEvents = status?.obj("queue")?.int_("dropped_events"),
                secureBoot = status?.obj("security")?.bool("secure_boot"),
                flashEncryption = status?.obj("security")?.bool("flash_encryption"),
                lockTimeoutS = policy?.int_("lock_timeout_s"),
                unlockRateLimitRetryAfterSec = null,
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

    companion object {
        /**
         * Unknown codes map to REJECTED.
         */
        private fun errorFor(code: String) = when (code) {
            "E_UNLOCK_FAILED" -> AntennaError.UNLOCK_FAILED
            "E_RATE_LIMITED" -> AntennaError.RATE_LIMITED
            "E_PROTO_MISMATCH" -> AntennaError.PROTO_MISMATCH
            "E_NO_SESSION" -> AntennaError.NO_SESSION
            "E_INTERNAL" -> AntennaError.VAULT_ERROR
            else -> AntennaError.REJECTED
        }
    }
}
