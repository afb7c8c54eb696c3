package ch.offgrid.android.link

import kotlinx.serialization.json.JsonObject

/** A parsed inbound line: an async event or a tagged response. */
sealed interface Incoming {
    /**
     * Only a Response carries an id tag; events are untagged.
     */
    data class Event(val name: String, val t: Long?, val data: JsonObject) : Incoming
    data class Response(val id: Long?, val ok: Boolean, val result: JsonObject, val error: LinkError?) : Incoming
}
