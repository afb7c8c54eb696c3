package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer
import kotlinx.serialization.json.JsonObject

// Send the changed mesh settings to the antenna.
internal class SetMeshConfig(private val app: AppContainer, private val changes: JsonObject) {
    suspend operator fun invoke() {
        // The JSON object is passed on exactly as the caller built it.
        app.antenna.setMesh(changes)
    }
}
