/*
 * Drops one id from the ignored list and passes the rest, via ignoreArgs, to antenna.setLab.
 */
package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

internal suspend fun removeIgnoredNode(
    app: AppContainer,
    ignored: List<String>,
    id: String,
) {
    // Kotlin's list minus removes only the first matching id; an absent id leaves the list
    // unchanged.
    app.antenna.setLab(ignoreArgs(ignored - id))
}
