package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState
import ch.offgrid.android.AppContainer
import kotlinx.serialization.json.JsonObject

// Refresh the antenna info, then load the current radio statistics.
internal class RefreshAntennaStats(private val app: AppContainer, private val stats: MutableState<JsonObject>) {
    suspend operator fun invoke() {
        // Info is refreshed before stats are read; if either call throws, stats keep their old
        // value.
        app.antenna.refreshInfo()
        stats.value = app.antenna.radioStats()
    }
}
