/*
 * Defines navigation route patterns with {placeholders}, plus builder functions that fill them
 * with real values. For example, chat(7) gives "chat/7", which matches CHAT. Paths nest under a
 * section prefix such as kontakte, gruppe, chat or einstellungen.
 */
package ch.offgrid.android.ui

/** Type-safe-by-convention route strings (args as query/path params). */
object Routes {
    const val NAME = "name"

    const val CONTACTS = "kontakte"
    const val ADD = "kontakte/neu?tab={tab}" // tab = "mine" | "scan"
    const val ADDED = "kontakte/neu/fertig/{contactId}"
    const val NEW_GROUP = "gruppe/neu"
    const val GROUP = "gruppe/{groupId}"
    const val GROUP_MEMBERS = "gruppe/{groupId}/mitglieder"
    const val CHAT = "chat/{contactId}"
    const val LOCATION = "chat/{contactId}/standort/{messageId}"

    const val CONNECT = "verbinden"

    const val SETTINGS = "einstellungen"
    const val IMPORT = "einstellungen/import"
    const val EXPORT = "einstellungen/export"
    const val ADVANCED = "einstellungen/erweitert"

    /**
     * Maps the flag to one of the two tab values ADD accepts, so add() yields
     * "kontakte/neu?tab=mine".
     */
    fun add(scan: Boolean = false) = "kontakte/neu?tab=${if (scan) "scan" else "mine"}"

    fun added(id: Long) = "kontakte/neu/fertig/$id"

    fun chat(id: Long) = "chat/$id"

    fun location(contactId: Long, messageId: Long) = "chat/$contactId/standort/$messageId"

    fun group(id: Long) = "gruppe/$id"

    fun groupMembers(id: Long) = "gruppe/$id/mitglieder"
}
