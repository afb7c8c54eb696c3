/*
 * Defines the two kinds of conversation row, day dividers and messages with grouping flags, each
 * with its own string key.
 */
package ch.offgrid.android.ui.screens

import ch.offgrid.android.data.MessageEntity

/**
 * One conversation row.
 */
sealed interface MessageRow {
    /**
     * messageRows builds this from a "day-" or "msg-" prefix and the message id, so a day row and
     * its first message never share a key.
     */
    val key: String
    data class Day(val label: String, override val key: String) : MessageRow
    data class Msg(
        val message: MessageEntity,
        val groupStart: Boolean,
        val continued: Boolean,
        val showSender: Boolean,
        override val key: String
    ) : MessageRow
}
