package ch.offgrid.android.domain

import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Negotiated group-messaging support parsed from a hello message.
 * Pure data, no platform symbols. Missing limits fall back to defaults.
 */
data class GroupSupport(
    val maxGroups: Int = DEFAULT_MAX_GROUPS,
    val maxMembers: Int = DEFAULT_MAX_MEMBERS,
    val maxTextBytes: Int = 83,
) {
    /** Peers other than the owner that fit into one group, at most 8. */
    val maxOtherMembers: Int get() = minOf(8, maxMembers - 1)

    companion object {
        const val FEATURE = "groups"

        // Fallbacks when the hello carries no limits
        const val DEFAULT_MAX_GROUPS: Int = 8
        // With this default, maxOtherMembers is min(8, 15) = 8.
        const val DEFAULT_MAX_MEMBERS: Int = 16

        /** Returns null when the relay did not negotiate `groups`. */
        fun parse(hello: JsonObject): GroupSupport? {
            // A missing or non-array features field counts as not negotiated.
            val features = hello["features"] as? JsonArray ?: return null
            // Non-string or null entries never match.
            val supported = features.any {
                (it as? JsonPrimitive)?.contentOrNull == FEATURE
            }
            if (!supported) return null
            // Each limit falls back on its own, so a partial limits object keeps the defaults for
            // the keys it lacks.
            val limits = hello.obj("limits")
            return GroupSupport(
                maxGroups = limits?.int_("max_groups") ?: DEFAULT_MAX_GROUPS,
                maxMembers = limits?.int_("max_group_members") ?: DEFAULT_MAX_MEMBERS,
                maxTextBytes = limits?.int_("max_group_text_bytes") ?: 83,
            )
        }
    }
}
