package ch.offgrid.android.ui.screens

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus
import ch.offgrid.android.domain.Formats

/**
 * Folds the chronological message list into display rows: a day divider
 * before the first message of each day, and grouping flags per message.
 */
fun messageRows(messages: List<MessageEntity>, now: Long): List<MessageRow> = buildList {
    var i = 0
    while (i < messages.size) {
        val m = messages[i]
        // getOrNull returns null for the first message, making it start a day.
        val prev = messages.getOrNull(i - 1)

        val newDay = prev == null || !Formats.sameDay(prev.sentAt, m.sentAt)
        if (newDay) {
            add(MessageRow.Day(Formats.day(m.sentAt, now), "day-${m.id}"))
        }

        // Grouping only looks at the previous message within the same day.
        val p = if (newDay) null else prev
        // False for a day's first message, since p is null there.
        val groupStart = p != null && p.direction != m.direction
        // Outgoing after outgoing continues the bubble, unless the previous message has status 4.
        val continued = m.direction == "out" && p?.direction == "out" && p.status != MessageStatus.FAILED

        // Sender shows on the first incoming row of a run
        // (previous message is missing, outgoing, or from a different sender).
        val showSender = m.direction == "in" &&
                (p == null || p.direction != "in" ||
                        p.senderContactId != m.senderContactId ||
                        p.senderNodeId != m.senderNodeId)

        add(MessageRow.Msg(
            message = m,
            groupStart = groupStart,
            continued = continued,
            showSender = showSender,
            key = "msg-${m.id}"
        ))

        i += 1
    }
}
