package ch.offgrid.android.domain

import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class LabConfig(
    val textCodec: String,
    val maxTextInputBytes: Int?,
    val nodeId: String?,
    val fw: String?,
    /** Node-id ignore list ("ignore_nodes"), or null when absent. */
    val ignoreNodes: List<String>?,
) {
    companion object {
        /** Most node ids the ignore list may hold. */
        const val MAX_IGNORE_NODES = 8
        private val NODE_ID = Regex("^[0-9A-F]{4}$")

        fun parse(o: JsonObject): LabConfig = LabConfig(
            textCodec = str(o, "text_codec") ?: "raw",
            maxTextInputBytes = int_(o, "max_text_input_bytes"),
            nodeId = str(o, "node_id"),
            fw = str(o, "fw"),
            ignoreNodes = (o["ignore_nodes"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content
            },
        )

        /**
         * Accepts "04E1", "04e1" or "0x04E1" and returns the canonical four
         * hex digits, or null for anything else.
         */
        fun normalizeNodeId(input: String): String? {
            // Example: " 0x04e1 " becomes "04E1".
            val cleaned = input.trim()
                .removePrefix("0x").removePrefix("0X").uppercase()
            // Needs exactly four digits, so "4E1" is refused rather than padded.
            return cleaned.takeIf { it.matches(NODE_ID) }
        }

        /** The ignore list extended by [input], or the reason it cannot be. */
        fun withIgnored(
            current: List<String>,
            input: String,
            ownNodeId: String?,
        ): IgnoreEdit {
            val node = normalizeNodeId(input) ?: return IgnoreEdit.Refused(IgnoreEdit.Reason.INVALID)
            // ownNodeId is not normalized, so it is compared ignoring case.
            if (ownNodeId != null && node.equals(ownNodeId, ignoreCase = true)) {
                return IgnoreEdit.Refused(IgnoreEdit.Reason.OWN)
            }
            // This check is case-sensitive, so a stored lowercase id does not count as a
            // duplicate.
            if (node in current) return IgnoreEdit.Refused(IgnoreEdit.Reason.DUPLICATE)
            // Checked after DUPLICATE, so re-adding a listed node to a full list reports
            // DUPLICATE.
            if (current.size >= MAX_IGNORE_NODES) return IgnoreEdit.Refused(IgnoreEdit.Reason.FULL)
            return IgnoreEdit.Changed(current + node)
        }
    }
}
