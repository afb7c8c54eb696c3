/*
 * Shows radio statistics held in the shared `stats` state as label/value rows, followed by two
 * buttons that reload those statistics from the antenna. Both buttons go through `runAction` with
 * the shared `busy` and `error` states and write the result back into `stats`, which redraws the
 * rows. Both buttons stay disabled until `ready` is true and while `busy` is set.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.RadioStats
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Zeigt die Funkstatistik als Schlüssel/Wert-Zeilen, darunter Knöpfe zum
 * Aktualisieren und Zurücksetzen der Zähler.
 */
@Composable
internal fun ColumnScope.StatsContent(
    ready: Boolean,
    stats: MutableState<JsonObject?>,
    scope: CoroutineScope,
    app: AppContainer,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A null `stats` value and a result without rows both give an empty list, so both cases show
    // the single placeholder row.
    val rows = stats.value?.let { RadioStats.rows(it) }.orEmpty()
    if (rows.isEmpty()) {
        // When `ready` is true the placeholder shows a dash, otherwise the not-connected text.
        InfoRow("Statistik", if (ready) "–" else "nicht verbunden")
    } else {
        rows.forEach { (label, value) -> InfoRow(label, value) }
    }
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The lambda is remembered with only `scope` and `app` as keys, so it is rebuilt only when
        // one of those two changes.
        val refresh = remember(scope, app) {
            {
                runAction(scope, busy, error) {
                    // Passing false reads the statistics without resetting the counters, unlike
                    // the reset button.
                    stats.value = app.antenna.radioStats(false)
                }
            }
        }
        // Both buttons share `busy`, so starting either action disables both until it ends.
        OgButton(
            "Aktualisieren",
            refresh,
            Modifier.weight(1f),
            variant = ButtonVariant.Secondary,
            enabled = ready && !busy.value,
            height = 46.dp,
            horizontalPadding = 14.dp,
        )
        // Liest die Statistik und setzt die Zähler dabei zurück.
        val reset = remember(scope, app) {
            {
                runAction(scope, busy, error) {
                    stats.value = app.antenna.radioStats(true)
                }
            }
        }
        OgButton(
            "Zurücksetzen",
            reset,
            Modifier.weight(1f),
            variant = ButtonVariant.Secondary,
            enabled = ready && !busy.value,
            height = 46.dp,
            horizontalPadding = 14.dp,
        )
    }
}
