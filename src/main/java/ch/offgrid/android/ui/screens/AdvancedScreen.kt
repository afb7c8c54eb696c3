package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.IgnoreEdit
import ch.offgrid.android.domain.LabConfig
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.mono

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Karteninhalt der Ignorierliste: Einträge entfernen und neue NodeIDs hinzufügen. */
@Composable
private fun ColumnScope.IgnoreListContent(
    lab: LabConfig?,
    ready: Boolean,
    scope: CoroutineScope,
    app: AppContainer,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    nodeInput: MutableState<String>,
    antenna: State<AntennaState>,
    nodeError: MutableState<String?>,
) {
    // A null list means the antenna does not support ignoring, so neither entries nor the add
    // field are shown. An empty list is different: it still offers the add field.
    val ignored = lab?.ignoreNodes
    if (ignored == null) {
        InfoRow(label = "Ignorierliste", value = "nicht unterstützt", muted = true)
        return
    }
    Text(
        "Direkt gehörte Pakete dieser NodeIDs verwirft die Antenne, als wären sie ausser " +
            "Reichweite. Über ein anderes Gerät weitergeleitete Kopien kommen an. So lassen sich " +
            "Wege A → B → C im selben Raum testen.",
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        style = OgType.help.copy(fontSize = 13.sp),
    )
    ignored.forEach { id ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Og.rowMin)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(id, style = OgType.value.copy(fontSize = 15.sp, fontFamily = mono), modifier = Modifier.weight(1f))
            // Removal gets the list as rendered in this composition together with the clicked id.
            SmallButton(
                "Entfernen",
                enabled = ready && !busy.value,
                contentDescription = "$id von der Ignorierliste entfernen",
                onClick = { run(scope, busy, error) { removeIgnoredNode(app, ignored, id) } },
            )
        }
        CardDivider()
    }
    // This row appears below the entries only when the list exists but has no entries.
    if (ignored.isEmpty()) InfoRow(label = "Keine NodeID ignoriert")
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Input is cut to 6 characters while typing. Validity is judged only when the button is
        // pressed, so the field never rejects keystrokes itself.
        OgTextField(
            value = nodeInput.value,
            onValueChange = {
                nodeInput.value = it.take(6)
                nodeError.value = null
            },
            label = "NodeID hinzufügen",
            placeholder = "z. B. 3F2A",
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Done,
            helper = "4 Hex-Ziffern, höchstens 8. Jedes Board zeigt seine NodeID hier unter " +
                "«Eigene NodeID».",
            error = nodeError.value,
        )
        // The add button is disabled for blank input, while busy, or until ready, which rules out
        // parallel edits from this card.
        OgButton(
            text = "Hinzufügen",
            onClick = {
                val edit = LabConfig.withIgnored(
                    current = ignored,
                    candidate = nodeInput.value,
                    own = antenna.value.nodeId ?: lab.nodeId,
                )
                when (edit) {
                    is IgnoreEdit.Changed ->
                        run(scope, busy, error) { addIgnoredNode(app, edit, nodeInput) }
                    is IgnoreEdit.Refused ->
                        nodeError.value = when (edit.reason) {
                            // A refused edit sends nothing and leaves busy unchanged. Only the
                            // message under the field changes, and the next keystroke clears it.
                            IgnoreEdit.Reason.INVALID -> "Eine NodeID hat genau 4 Hex-Ziffern (0–9, A–F)."
                            IgnoreEdit.Reason.OWN -> "Das ist die NodeID dieser Antenne."
                            IgnoreEdit.Reason.DUPLICATE -> "Diese NodeID ist schon auf der Liste."
                            IgnoreEdit.Reason.FULL -> "Die Liste ist voll (8 NodeIDs)."
                        }
                }
            },
            enabled = ready && !busy.value && nodeInput.value.isNotBlank(),
            variant = ButtonVariant.Secondary,
        )
    }
}

/** Liest die Antenneninfo neu und legt danach die Funkstatistik in [stats] ab. */
private suspend fun refreshRadioStats(
    app: AppContainer,
    stats: MutableState<JsonObject?>,
) {
    // If refreshInfo throws, radioStats is never called and stats keeps its previous value.
    app.antenna.refreshInfo()
    stats.value = app.antenna.radioStats()
}
