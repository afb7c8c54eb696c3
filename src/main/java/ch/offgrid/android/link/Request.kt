/*
 * Incoming command decoded by LinkCodec.decodeRequest; args is empty when absent.
 */
package ch.offgrid.android.link

import kotlinx.serialization.json.JsonObject

data class Request(val id: Long, val cmd: String, val args: JsonObject)
