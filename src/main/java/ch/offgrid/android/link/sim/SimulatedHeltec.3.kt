package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.TokenWrap
import ch.offgrid.android.crypto.WrapPurpose
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class SimulatedHeltec(
    private val clock: () -> Long,
    private val labRadio: Boolean,
    private var flash: SimFlash,
) {
    private var failedUnlocks = 0
    private var identityPrivate: ByteArray? = null
    @Volatile
    private var mockImage = false
    private var rateLimitedUntil = 0L
    /** Device ephemeral private key and token nonce from the last hello. */
    private var session: Pair<ByteArray, ByteArray>? = null
    private var state = if (flash.provisioned) "locked" else "unprovisioned"
    private var lastActivity = 0L
    private val pending = LinkedHashMap<Int, SimPending>()

    private fun hello(): JsonObject {
        // A fresh ECDH key and token nonce per hello.
        val devEph = OgCrypto.x25519PrivateKey()
        val nonce = OgCrypto.randomBytes(16)
        // Each hello replaces the session, so a nonce from an earlier hello can no longer be
        // answered.
        session = devEph to nonce
        return buildJsonObject {
            put("device", "heltec_wifi_lora_32_v3")
            put("chip", "ESP32-S3")
            put("device_id", flash.deviceId)
            putJsonObject("fw") { put("version", fwVersion); put("build", "simulator") }
            put("proto", "1.1")
            put("state", state)
            put("mock", mockImage)
            put("radio_diagnostics", false)
            putJsonArray("features") { add(JsonPrimitive("groups")) }
            put("authentication", "x25519-aes256gcm")
            put("config_storage", "nvs")
            // Lab radio images advertise their text codec.
            if (labRadio) {
                put("lab_radio", true)
                put("text_codec", flash.textCodec)
            }
            putJsonObject("session") {
                put("device_eph_pub", OgCrypto.b64(OgCrypto.x25519PublicKey(devEph)))
                put("nonce", OgCrypto.b64(nonce))
            }
            putJsonObject("limits") {
                put("max_line", 2048)
                put("max_contacts", 32)
                put("max_text_bytes", 83)
                put("pending_queue", 8)
                put("max_groups", 8)
                put("max_group_members", 16)
                put("max_group_text_bytes", 83)
                // Only lab radio images advertise a text-input budget.
                if (labRadio) put("max_text_input_bytes", maxTextInputBytes())
            }
            putJsonObject("recovery") {
                put("master", "ECDSA-P256-SHA256")
                put("app_wrap_label", "og-reset-wrap-v1")
            }
        }
    }

    private fun status(): JsonObject = buildJsonObject {
        put("state", state)
        put("uptime_ms", uptime())
        put("heap_free", 172_304)
        put("battery_mv", JsonNull)
        put("mock", false)
        putJsonObject("radio") {
            // Locked with relaying enabled, the radio runs relay-only.
            val relaying = state == "locked" && flash.relayEnabled && flash.relayWhenLocked
            put("running", state == "unlocked" || relaying)
            put("relay_only", relaying)
            put("initialized", true)
            put("last_error", 0)
        }
        putJsonObject("storage") {
            put("config_status", "loaded")
            put("writable", true)
            put("vault_status", if (flash.provisioned) "ready" else "missing")
            put("generation", 1)
        }
        putJsonObject("security") {
            put("secure_boot", false)
            put("flash_encryption", false)
        }
        // Capacity counters are reported only while unlocked.
        if (state == "unlocked") {
            putJsonObject("contacts") { put("used", flash.contacts.size); put("capacity", 32) }
            putJsonObject("groups") { put("used", flash.groups.size); put("capacity", 8) }
            putJsonObject("queue") {
                put("pending", pending.size); put("capacity", 8)
                put("dropped_events", 0); put("dropped_acks", 0)
            }
        }
    }

    /**
     * Consume the pending session and unwrap the app's wrapped token under
     * [purpose]. Burns the session regardless of outcome: one nonce gets one
     * shot. Returns the unwrapped token on success; throws E_NO_SESSION,
     * E_INVALID_ARG or E_UNLOCK_FAILED on failure.
     */
    private fun consumeToken(a: JsonObject, purpose: WrapPurpose = WrapPurpose.UNLOCK): ByteArray {
        // The session is cleared before the arguments are read, so even a missing argument burns
        // the nonce and the app must call sys.hello again.
        val (devEph, nonce) = session ?: throw CommandError("E_NO_SESSION", "call sys.hello first")
        session = null
        val appEph = str(a, "app_eph_pub")
            ?: throw CommandError("E_INVALID_ARG", "app_eph_pub missing", "app_eph_pub")
        val wrapped = str(a, "wrapped_token")
            ?: throw CommandError("E_INVALID_ARG", "wrapped_token missing", "wrapped_token")
        return try {
            TokenWrap.unwrap(
                wrapped = OgCrypto.unb64(wrapped),
                deviceId = OgCrypto.unhex(flash.deviceId),
                devEphPriv = devEph,
                appEphPub = OgCrypto.unb64(appEph),
                nonce = nonce,
                purpose = purpose,
            )
        } catch (e: Exception) {
            // Every decode or unwrap failure, including malformed base64 or hex, surfaces as the
            // same E_UNLOCK_FAILED. authenticate counts it as a failed attempt.
            throw CommandError("E_UNLOCK_FAILED", "unlock failed")
        }
    }

    /**
     * Authenticate a wrapped bearer token under [purpose]. One nonce = one
     * attempt; a wrong answer counts against the rate limiter.
     */
    private fun authenticate(a: JsonObject, purpose: WrapPurpose) {
        // This is checked before the rate limit, so a caller with no session gets E_NO_SESSION and
        // the limiter is not consulted.
        if (session == null) throw CommandError("E_NO_SESSION", "call sys.hello first")
        if (clock() < rateLimitedUntil) {
            // A rate-limited attempt still burns the nonce.
            session = null
            throw CommandError("E_RATE_LIMITED", "too many failed attempts")
        }
        val token = try {
            consumeToken(a, purpose)
        } catch (e: CommandError) {
            // Only a wrong answer counts against the limiter, not arg errors.
            if (e.code == "E_UNLOCK_FAILED") registerFailure()
            throw e
        }
        // This short-circuits on an unprovisioned flash, so vaultSalt is never dereferenced while
        // null.
        val ok = flash.provisioned &&
            vaultCheck(token, OgCrypto.unb64(flash.vaultSalt!!)) == flash.vaultCheck
        if (!ok) {
            registerFailure()
            throw CommandError("E_UNLOCK_FAILED", "unlock failed")
        }
        // Only a successful check resets the counter. An earlier deadline is left to expire on its
        // own.
        failedUnlocks = 0
    }

    /** The stored check value: SHA-256 of a key derived from the token and salt. */
    private fun vaultCheck(token: ByteArray, salt: ByteArray): String {
        // Only a hash of the derived 32-byte key is stored, not the key itself.
        val key = OgCrypto.hkdfSha256(token, salt, "og-vault-v1".toByteArray(), 32)
        return OgCrypto.b64(OgCrypto.sha256(key))
    }

    /**
     * Provisioning: being able to unwrap the token **is** the authorization, so
     * there is no separate auth here. The token is consumed and recovered first,
     * so a bad token writes nothing.
     */
    private fun provision(a: JsonObject): JsonObject {
        // This is checked before the token is consumed, so a refused provision leaves the session
        // usable.
        if (state != "unprovisioned") {
            throw CommandError("E_ALREADY_PROVISIONED", "device already has a vault")
        }
        val token = consumeToken(a)
        // Without a name, the last four characters of the device id are used, e.g. "Offgrid-" plus
        // those four characters.
        val name = str(a, "name")?.let { validName(it) } ?: "Offgrid-${flash.deviceId.takeLast(4)}"
        val salt = OgCrypto.randomBytes(16)
        // A fresh identity, generated on-device.
        val priv = OgCrypto.x25519PrivateKey()
        // Flash is written before identityPrivate and state change, so if save throws, memory
        // still reports unprovisioned.
        save(
            flash.copy(
                provisioned = true,
                vaultSalt = OgCrypto.b64(salt),
                vaultCheck = vaultCheck(token, salt),
                identityPrivate = OgCrypto.b64(priv),
                name = name,
            ),
        )
        identityPrivate = priv
        state = "unlocked" // provisioning leaves the vault open
        emitLater(
            "sec.state",
            buildJsonObject { put("state", "unlocked"); put("reason", "provision") },
        )
        return openedJson()
    }

    private fun openedJson(): JsonObject = buildJsonObject {
        put("state", state)
        for ((k, v) in identity()) put(k, v)
        put("contacts", flash.contacts.size)
        putJsonObject("radio") { put("running", true); put("relay_only", false); put("last_error", 0) }
    }

    /** Reopen the vault with an authenticated token. */
    private fun unlock(a: JsonObject): JsonObject {
        when (state) {
            "unprovisioned" -> throw CommandError("E_NOT_PROVISIONED", "device has no vault")
            "unlocked" -> throw CommandError("E_ALREADY_UNLOCKED", "already unlocked")
        }
        // Identity and state are touched only after authentication returns.
        authenticate(a, WrapPurpose.UNLOCK)
        // This relies on a provisioned flash carrying identityPrivate, which provision writes.
        identityPrivate = OgCrypto.unb64(flash.identityPrivate!!)
        state = "unlocked"
        lastActivity = clock()
        emitLater(
            "sec.state",
            buildJsonObject { put("state", "unlocked"); put("reason", "unlock") },
        )
        return openedJson()
    }

    private fun registerFailure() {
        failedUnlocks++
        if (failedUnlocks >= 3) {
            // The delay doubles from the third failure: 3 → 2 s, 4 → 4 s, 5 → 8 s, 6 → 16 s, 7 →
            // 32 s. From the eighth failure on, 2 s shl 5 = 64 s is capped at 60 s. Capping the
            // shift keeps it from growing without bound.
            val delay = (2_000L shl (failedUnlocks - 3).coerceAtMost(5)).coerceAtMost(60_000L)
            rateLimitedUntil = clock() + delay
        }
    }

    /**
     * Replace the vault's token with one unwrapped from the pending session,
     * under a fresh salt.
     */
    private fun rotate(a: JsonObject): JsonObject {
        // This runs before consumeToken, so the session is untouched until the unlocked check
        // passes.
        requireUnlocked()
        val token = consumeToken(a)
        val salt = OgCrypto.randomBytes(16)
        // The identity and other fields are kept. Only salt and check change, so the previous
        // token stops matching.
        save(flash.copy(vaultSalt = OgCrypto.b64(salt), vaultCheck = vaultCheck(token, salt)))
        return buildJsonObject { put("state", state); for ((k, v) in identity()) put(k, v) }
    }

}
