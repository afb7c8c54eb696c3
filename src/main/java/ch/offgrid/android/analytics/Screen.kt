package ch.offgrid.android.analytics

import ch.offgrid.android.ui.Routes

/**
 * A screen as analytics reports it: one entry per route pattern in [Routes], sent by its
 * [pattern] so no ids or other arguments leave the app.
 */
enum class Screen(val pattern: String) {
    NAME(Routes.NAME),
    CONTACTS(Routes.CONTACTS),
    ADD(Routes.ADD),
    ADDED(Routes.ADDED),
    NEW_GROUP(Routes.NEW_GROUP),
    GROUP(Routes.GROUP),
    GROUP_MEMBERS(Routes.GROUP_MEMBERS),
    CHAT(Routes.CHAT),
    LOCATION(Routes.LOCATION),
    CONNECT(Routes.CONNECT),
    SETTINGS(Routes.SETTINGS),
    IMPORT(Routes.IMPORT),
    EXPORT(Routes.EXPORT),
    ADVANCED(Routes.ADVANCED),
    ;

    companion object {
        /** The screen of a navigation destination's route pattern; null for one not listed. */
        fun fromRoute(route: String?): Screen? = entries.firstOrNull { it.pattern == route }
    }
}
