/*
 * Shows the node's own NodeID, a segmented picker for the text codec and a help note on OGZ1. The
 * NodeID comes from the antenna state first and the lab config second, while the codec comes from
 * the lab config first and the antenna state second. Picking a different codec while ready and not
 * busy sends a lab update through runAction, which is handed the shared scope, busy flag and error
 * message.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.LabConfig
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgSegmented
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Own NodeID and the text codec selection, followed by a note on OGZ1.
internal class TextCodecContent(
    private val lab: LabConfig?,
    private val ready: Boolean,
    private val antenna: State<AntennaState>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Uses a dash placeholder when neither the antenna nor the lab config reports a NodeID.
        val myNodeId = antenna.value.nodeId ?: lab?.nodeId ?: "–"
        InfoRow("Eigene NodeID", myNodeId)
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Text-Codec", style = OgType.row.copy(fontSize = 15.sp))
        }
        // Only dims the picker when the write is blocked; it still takes taps, which is why
        // onSelect repeats this check.
        val canWrite = ready && !busy.value
        Box(Modifier.alpha(if (canWrite) 1f else 0.4f)) {
            OgSegmented(
                options = listOf("raw" to "Roh (UTF-8)", "ogz1" to "OGZ1"),
                selected = lab?.textCodec ?: antenna.value.textCodec,
                onSelect = { value ->
                    // Busy is read again at selection time, not taken from composition.
                    if (ready && !busy.value) {
                        // Uses the same lab-then-antenna order as the displayed selection, so
                        // tapping the option that is already shown sends nothing.
                        val current = lab?.textCodec ?: antenna.value.textCodec
                        if (value != current) {
                            runAction(scope, busy, errorMessage) {
                                // Sends only the changed key, for example {"text_codec":"ogz1"}
                                // when OGZ1 is picked.
                                app.antenna.setLab(buildJsonObject { put("text_codec", value) })
                            }
                        }
                    }
                },
                label = "Text-Codec",
            )
        }
        // Falls back to 160 bytes when no lab config is loaded.
        val inputMax = lab?.maxTextInputBytes ?: 160
        Text(
            "OGZ1 komprimiert nur Texte über 83 Bytes (bis $inputMax Bytes Eingabe). " +
                "Solche Nachrichten kann ein Board mit der Team-Firmware nicht lesen; es bestätigt " +
                "sie nicht, und die Nachricht scheitert nach den Wiederholungen. " +
                "Längere Texte teilt die App sonst selbst auf.",
            Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 14.dp),
            style = OgType.help.copy(fontSize = 13.sp),
        )
    }
}
