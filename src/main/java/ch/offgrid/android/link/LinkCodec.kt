/*
 * Turns link messages into newline-terminated UTF-8 JSON lines and back. The four encoders build a
 * JsonObject and share finish, which serializes it, appends the newline and rejects oversized
 * lines. decodeIncoming and decodeRequest both parse through parseObject and return null for lines
 * they cannot use.
 */
package ch.offgrid.android.link

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object LinkCodec {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = true
        encodeDefaults = true
    }

    fun encodeRequest(id: Long, cmd: String, args: JsonObject? = null): ByteArray {
        val obj = buildJsonObject {
            put("id", id)
            put("cmd", cmd)
            // Null args are left out rather than written as null.
            if (args != null) put("args", args)
        }
        return finish(obj)
    }

    fun encodeResponseOk(id: Long?, result: JsonObject): ByteArray {
        val obj = buildJsonObject {
            // A success always writes id, as JSON null when unknown, while the error form leaves
            // the key out.
            put("id", if (id != null) JsonPrimitive(id) else JsonNull)
            put("ok", true)
            put("result", result)
        }
        return finish(obj)
    }

    fun encodeResponseError(id: Long?, code: String, message: String, field: String? = null): ByteArray {
        val obj = buildJsonObject {
            if (id != null) put("id", id)
            put("ok", false)
            put("error", buildJsonObject {
                put("code", code)
                put("message", message)
                if (field != null) put("field", field)
            })
        }
        return finish(obj)
    }

    fun encodeEvent(name: String, t: Long, data: JsonObject): ByteArray =
        finish(buildJsonObject {
            put("evt", name)
            put("t", t)
            put("data", data)
        })

    private fun finish(obj: JsonObject): ByteArray {
        val line = json.encodeToString(JsonObject.serializer(), obj) + "\n"
        val bytes = line.toByteArray(Charsets.UTF_8)
        // The limit counts the encoded bytes, newline included.
        if (bytes.size > MAX_LINE_BYTES) throw LineTooLongException(bytes.size)
        return bytes
    }

    fun decodeIncoming(line: String): Incoming? {
        val obj = parseObject(line) ?: return null
        // A string evt wins even when ok is also present; a missing t gives null and missing data
        // an empty object.
        obj["evt"]?.stringOrNull()?.let { evt ->
            return Incoming.Event(evt, obj["t"]?.longOrNullSafe(), obj["data"].asObject())
        }
        // Without a boolean ok the line is neither event nor response and is dropped.
        val ok = (obj["ok"] as? JsonPrimitive)?.booleanOrNull ?: return null
        // An error object lacking a string code reads as E_INTERNAL.
        val err = (obj["error"] as? JsonObject)?.let {
            LinkError(
                code = it["code"]?.stringOrNull() ?: "E_INTERNAL",
                message = it["message"]?.stringOrNull(),
                field = it["field"]?.stringOrNull(),
            )
        }
        return Incoming.Response(
            id = obj["id"]?.longOrNullSafe(),
            ok = ok,
            result = obj["result"].asObject(),
            error = err,
        )
    }

    fun decodeRequest(line: String): Request? {
        val obj = parseObject(line) ?: return null
        // The id must be an unquoted number; a quoted id or a missing cmd yields null.
        val id = obj["id"]?.longOrNullSafe() ?: return null
        val cmd = obj["cmd"]?.stringOrNull() ?: return null
        return Request(id, cmd, obj["args"].asObject())
    }

    private fun parseObject(line: String): JsonObject? =
        try {
            // Malformed text throws SerializationException, an IllegalArgumentException caught
            // below; valid JSON that is not an object, such as an array, also gives null.
            json.parseToJsonElement(line) as? JsonObject
        } catch (ex: IllegalArgumentException) {
            null
        }
}
