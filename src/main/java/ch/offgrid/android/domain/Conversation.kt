package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity

/** Identifiziert einen Chat-Inhalt — direkt oder Gruppe. */
sealed interface Conversation {
    /** die offgrid://-URI dieses Chats */
    val uri: String

    /** die NotificationId dieses Chats */
    val notificationId: Int

    data class Direct(val contactId: Long) : Conversation {
        override val uri get() = "offgrid://chat/$contactId"             // in den einzelnen Chat
        /**
         * Contact 42 gets 1_000_042; group 42 gets 2_000_042.
         */
        override val notificationId get() = CONTACT_BASE + contactId.toInt()
    }

    data class Group(val groupId: Long) : Conversation {
        override val uri get() = "offgrid://gruppe/$groupId"            // in die Gruppe
        override val notificationId get() = GROUP_BASE + groupId.toInt()
    }

    companion object {
        private const val CONTACT_BASE = 1_000_000
        private const val GROUP_BASE = 2_000_000

        /** liest eine offgrid://-URI; null, wenn sie fehlt oder nicht passt */
        fun parse(uri: String?): Conversation? {
            // At most 15 digits, so toLong() below cannot overflow; null or any other form returns
            // null.
            val m = uri?.let { Regex("""^offgrid://(chat|gruppe)/(\d{1,15})$""").matchEntire(it) } ?: return null
            val id = m.groupValues[2].toLong()
            // The regex admits only chat or gruppe, so else is always gruppe.
            return when (m.groupValues[1]) {
                "chat" -> Direct(id)
                else -> Group(id)
            }
        }

        /** die Konversation zu dieser Nachricht — Gruppe vor Kontakt, sonst null */
        fun of(m: MessageEntity): Conversation? = when {
            // A message carrying both ids belongs to the group.
            m.groupId != null -> Group(m.groupId)
            m.contactId != null -> Direct(m.contactId)
            else -> null
        }
    }
}
