package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer
import kotlinx.serialization.json.JsonObject

// Send the changed mesh settings to the antenna.
internal suspend fun setMeshConfig(app: AppContainer, changes: JsonObject) {
    // The JSON object is passed on exactly as the caller built it.
    app.antenna.setMesh(changes)
}
