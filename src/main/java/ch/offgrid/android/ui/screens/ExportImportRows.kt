/*
 * Shows two stateless navigation rows, separated by a divider, that open the export and import
 * screens.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.OgIcon

@Composable
internal fun ColumnScope.ExportImportRows(
    nav: NavHostController,
) {
                // These route strings must match destinations in the navigation graph, because
                // navigate throws at runtime for an unknown route.
                LinkRow(
                    OgIcon.Upload, "Daten exportieren",
                    "Kontakte, Schlüssel und Nachrichten als Datei, mit Passwort geschützt.",
                ) { nav.navigate("einstellungen/export") }
                CardDivider()
                LinkRow(
                    OgIcon.Download, "Daten importieren",
                    "Export-Datei vom alten Handy einlesen.",
                ) { nav.navigate("einstellungen/import") }
}
