/*
 * Builds the settings rows that lead to the advanced antenna screen, based on two inputs: whether
 * the antenna reports labRadio, and whether the stored "show_advanced" setting is the string
 * "true". A normal antenna gets a switch that saves this setting, and the link appears once the
 * setting reads back as "true". A lab radio skips the switch and always shows the link, with a
 * longer description.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.OgIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AdvancedLinkRows(
    scope: CoroutineScope,
    app: AppContainer,
    nav: NavHostController,
    antenna: State<AntennaState>,
    settingsState: State<Map<String, String>>,
) {
            if (!antenna.value.labRadio) {
                // Toggle that reveals the entry to the advanced settings.
                SwitchRow(
                    "Erweiterte Einstellungen",
                    "Firmware, Funk, Mesh und Statistik der Antenne.",
                    settingsState.value["show_advanced"] == "true",
                    onChange = { on ->
                        scope.launch {
                            // Saved as "true" or "false", matching the string comparison used to
                            // read the setting.
                            app.settings.put("show_advanced", on.toString())
                        }
                    },
                )
            }
            // Example: with labRadio false and show_advanced missing, only the switch shows, and
            // with labRadio true the link shows whatever the setting holds.
            if (antenna.value.labRadio ||
                settingsState.value["show_advanced"] == "true"
            ) {
                // The divider only separates the link from the switch above it, which lab radios
                // never get.
                if (!antenna.value.labRadio) {
                    CardDivider()
                }
                LinkRow(
                    OgIcon.Antenna, if (antenna.value.labRadio) "Erweitert / Lab" else "Erweitert",
                    "Firmware, Funk, Mesh${if (antenna.value.labRadio) ", Ignorierliste, Codec" else ""} und " +
                        "Funkstatistik.",
                ) { nav.navigate("einstellungen/erweitert") }
            }
}
