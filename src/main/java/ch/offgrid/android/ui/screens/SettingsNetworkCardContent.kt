/*
 * Renders the settings network card from the current antenna state, a signal level and several
 * reset-related states that the caller passes in as shared mutable state. Connection status,
 * signal bars, link kind, frequency and firmware are all read from the antenna state on each
 * recomposition. The two buttons either navigate to the "verbinden" route or disconnect the
 * antenna. The factory-reset button does not talk to the antenna; it only writes to the shared
 * reset states.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.SignalBars
import ch.offgrid.android.ui.components.StatusDot
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/** The network card inside the settings list (connection, frequency, firmware, reconnect/disconnect, factory reset trigger). */
@Composable
internal fun ColumnScope.SettingsNetworkCardContent(
    resetStep: MutableState<Int>,
    bestLevel: Int,
    antenna: State<AntennaState>,
    nav: NavHostController,
    app: AppContainer,
    resetError: MutableState<String?>,
    resetDone: MutableState<String?>,
    resetting: MutableState<Boolean>,
) {
            // Status row
            Row(
                Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ready flag alone decides the dot, the status text and whether the disconnect
                // and reset buttons are enabled.
                StatusDot(antenna.value.ready)
                Text(if (antenna.value.ready) "Verbunden" else "Getrennt", style = OgType.body, modifier = Modifier.weight(1f))
                // The level is forced to 0 while disconnected, so a leftover bestLevel (say 3)
                // still shows empty bars.
                val level = if (antenna.value.ready) bestLevel else 0
                SignalBars(level, label = Formats.signalLabel(level))
            }
            CardDivider()
            // Every kind other than SIMULATED is labelled as a USB-C serial link.
            InfoRow("Anschluss", if (antenna.value.kind == LinkKind.SIMULATED) "Simuliert" else "USB-C · Serial")
            // A null frequency shows a dash; otherwise the value is formatted by Formats.band and
            // gets " MHz" appended.
            InfoRow("Frequenz", antenna.value.freqMhz?.let { "${Formats.band(it)} MHz" } ?: "–")
            InfoRow("Firmware", antenna.value.fwVersion ?: "–")

            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OgButton("Neu verbinden", { nav.navigate("verbinden") }, Modifier.weight(1f), ButtonVariant.Secondary, height = 46.dp)
                OgButton("Trennen", { app.antenna.disconnect() }, Modifier.weight(1f), ButtonVariant.Secondary, enabled = antenna.value.ready, height = 46.dp)
            }
            CardDivider()
            // The click clears the previous error and success messages before setting resetStep to
            // 1. The button stays disabled while disconnected or while a reset is already running.
            OgButton(
                "Antenne auf Werkseinstellungen zurücksetzen",
                { resetError.value = null; resetDone.value = null; resetStep.value = 1 },
                variant = ButtonVariant.DangerText,
                enabled = antenna.value.ready && !resetting.value,
            )
            // This hint appears only in the disconnected case and explains why the reset button is
            // greyed out.
            if (!antenna.value.ready) Text("Verbinde zuerst die Antenne, um sie zurückzusetzen.", style = OgType.meta, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp))
}
