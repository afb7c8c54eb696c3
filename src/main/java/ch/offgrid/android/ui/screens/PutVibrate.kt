package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

/** Stores the vibration switch state as `"true"` or `"false"`. */
internal suspend fun putVibrate(app: AppContainer, on: Boolean) {
    // Readers of "vibrate" must parse exactly "true" or "false".
    app.settings.put("vibrate", on.toString())
}
