package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

/** Stores the background-receive switch state as `"true"` or `"false"`. */
internal suspend fun putBgReceive(app: AppContainer, on: Boolean) {
    // Readers of "bg_receive" must parse exactly "true" or "false".
    app.settings.put("bg_receive", on.toString())
}
