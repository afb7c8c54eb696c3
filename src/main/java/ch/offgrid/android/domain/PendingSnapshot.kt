/*
 * Turns a JSON result object into a snapshot of two message lists read from its pending and recent
 * arrays, with EMPTY as a snapshot holding neither.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class PendingSnapshot(
    val pending: List<DeviceMessage>,
    val recent: List<DeviceMessage>,
) {
    companion object {
        val EMPTY = PendingSnapshot(emptyList(), emptyList())

        /**
         * A missing or non-array key gives an empty list; elements that are not objects or lack
         * msg_ref or state are skipped.
         */
        private fun parseList(obj: JsonObject, key: String): List<DeviceMessage> =
            (obj[key] as? JsonArray).orEmpty()
                .mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val ref = o.int_("msg_ref") ?: return@mapNotNull null
                    val state = o.str("state") ?: return@mapNotNull null
                    DeviceMessage(ref, state, o.str("reason"), o.int_("ctr"), o.int_("retry"))
                }

        fun parse(result: JsonObject) = PendingSnapshot(
            parseList(result, "pending"),
            parseList(result, "recent"),
        )
    }
}
