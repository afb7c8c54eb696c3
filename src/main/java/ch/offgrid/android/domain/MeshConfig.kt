/*
 * Holds radio and routing settings read from a JSON object, one nullable field per key, filled by
 * parse through the int_ and bool helpers.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import kotlinx.serialization.json.JsonObject

/** Radio / routing config parsed from a JSON object. */
data class MeshConfig(
    val hopDefault: Int?,
    val relayEnabled: Boolean?,
    val relayWhenLocked: Boolean?,
    val retries: Int?,
    val cadEnabled: Boolean?,
) {
    companion object {
        const val MAX_HOPS = 7
        /**
         * Arguments are positional, so their order must match the constructor's parameter order.
         */
        fun parse(o: JsonObject) = MeshConfig(
            int_(o, "hop_default"),
            bool(o, "relay_enabled"),
            bool(o, "relay_when_locked"),
            int_(o, "retries"),
            bool(o, "cad_enabled"),
        )
    }
}
