/*
 * Shows the antenna's advanced settings screen: read-only firmware and radio facts, editable mesh
 * settings and, on lab radios, the lab codec card and the ignore list, plus radio statistics.
 * AdvancedScreen reads the antenna state as Compose state and passes it and a shared busy flag,
 * error message and coroutine scope to the section composables. Every command goes through
 * runAction, so only one runs at a time, and link failures become a German note at the top of the
 * page. The sections never change local copies of settings: they send a JSON change, and the
 * values shown come from the next antenna state.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.IgnoreEdit
import ch.offgrid.android.domain.LabConfig
import ch.offgrid.android.domain.MeshConfig
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.SectionLabel
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk
import ch.offgrid.android.ui.theme.mono

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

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
    // A null list means the antenna reports no ignore list at all, which differs from an empty
    // list. The card then shows one muted row and nothing else.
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
    // Each row's remove action captures the list as it was shown, along with that row's id, so
    // removing is computed from the displayed list.
    ignored.forEach { id ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Og.rowMin)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(id, style = OgType.value.copy(fontSize = 15.sp, fontFamily = mono), modifier = Modifier.weight(1f))
            SmallButton(
                "Entfernen",
                enabled = ready && !busy.value,
                contentDescription = "$id von der Ignorierliste entfernen",
                onClick = { runAction(scope, busy, error) { removeIgnoredNode(app, ignored, id) } },
            )
        }
        CardDivider()
    }
    // Shown after the (empty) loop, so the card is never left blank.
    if (ignored.isEmpty()) InfoRow(label = "Keine NodeID ignoriert")
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Input is cut to 6 characters as it is typed. Any edit also clears the last refusal
        // message, so a stale error never sits under new text.
        OgTextField(
            value = nodeInput.value,
            onChange = {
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
        // Validation runs in LabConfig.withIgnored before any command is sent. Only a Changed
        // result reaches the antenna; a Refused result only sets the field's error text. The own
        // NodeID comes from the live antenna state and falls back to the lab config's value; lab
        // is non-null here because ignored came from it.
        OgButton(
            label = "Hinzufügen",
            onClick = {
                val edit = LabConfig.withIgnored(
                    current = ignored,
                    input = nodeInput.value,
                    ownNodeId = antenna.value.nodeId ?: lab.nodeId,
                )
                when (edit) {
                    is IgnoreEdit.Changed ->
                        runAction(scope, busy, error) { addIgnoredNode(app, edit, nodeInput) }
                    is IgnoreEdit.Refused ->
                        nodeError.value = when (edit.reason) {
                            // The when covers all four refusal reasons with no else branch, so a
                            // new reason will not compile until it gets a message.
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
    // The info is refreshed first, and stats are stored only if both calls return. If either
    // throws, stats keeps its previous value and runAction reports the error.
    app.antenna.refreshInfo()
    stats.value = app.antenna.radioStats()
}

/**
 * Erweitert: Firmware, Funk, Mesh, Lab, Ignorierliste und Funkstatistik der Antenne.
 */
@Composable
fun AdvancedScreen(nav: NavHostController) {
    // busy, error and stats are kept only while the screen is in composition. nodeInput uses
    // rememberSaveable, so a half-typed NodeID also survives recreation such as rotation.
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val antenna = app.antenna.state.collectAsStateWithLifecycle()
    // a is the delegated value of antenna. The State object itself is still passed on, so the
    // ignore list reads the NodeID current at click time rather than at composition.
    val a by antenna
    val stats = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val nodeInput = rememberSaveable { mutableStateOf("") }
    val nodeError = remember { mutableStateOf<String?>(null) }
    val ready = a.ready

    // Keyed on ready, so the stats refresh runs on first display when already connected and again
    // each time the link comes back. It goes through runAction, so it is skipped when another
    // command is busy, and its job lives in the screen scope, not the effect.
    LaunchedEffect(ready) {
        if (ready) runAction(scope, busy, error) { refreshRadioStats(app, stats) }
    }

    Page {
        OgTopBar(
            if (a.labRadio) "Erweitert / Lab" else "Erweitert",
            { nav.back() },
            "Zurück zu den Einstellungen",
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Values stay visible while disconnected. Every edit control is disabled through
            // ready.
            if (!ready) OgNote("Die Antenne ist nicht verbunden. Die Werte sind vom letzten Verbinden, ändern geht erst wieder verbunden.")
            // Shows the last runAction failure. It is cleared when the next action starts.
            error.value?.let { OgNote(it) }

            FirmwareSection(a)
            RadioSection(a)
            MeshSection(
                mesh = a.mesh,
                enabled = ready && !busy.value,
                onChange = { changes -> runAction(scope, busy, error) { setMeshConfig(app, changes) } },
            )

            // Both lab-only cards appear only on lab radios; the other sections are shown for
            // every antenna.
            if (a.labRadio) {
                val lab = a.lab
                SectionLabel("Lab")
                OgCard {
                    with(TextCodecContent(lab, ready, antenna, busy, scope, app, error)) { Content() }
                }
                SectionLabel("Ignorierliste")
                OgCard {
                    IgnoreListContent(lab, ready, scope, app, busy, error, nodeInput, antenna, nodeError)
                }
            }

            SectionLabel("Funkstatistik")
            OgCard {
                StatsContent(ready, stats, scope, app, busy, error)
            }
        }
    }
}

// Führt einen Antennenbefehl aus, solange kein anderer läuft, und übersetzt Link-Fehler in eine Meldung.
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // Second calls while a command runs are dropped, not queued. That is why the buttons also
    // check busy in their enabled state.
    if (busy.value) return
    scope.launch {
        busy.value = true
        // Clearing the old message first means a success leaves no error note on the page.
        error.value = null
        try {
            action()
        } catch (e: LinkCommandException) {
            // Example: an error with code "busy" and message "queue full" gives "Die Antenne hat
            // abgelehnt: busy (queue full)"; without a message the brackets are left out.
            error.value = "Die Antenne hat abgelehnt: ${e.error.code}" +
                (e.error.message?.let { " ($it)" } ?: "")
        } catch (e: LinkClosedException) {
            error.value = "Die Antenne ist nicht verbunden."
        } catch (e: LinkTimeoutException) {
            error.value = "Die Antenne hat nicht geantwortet."
        }
        // Runs after success and after the three caught link exceptions. Only these exceptions are
        // turned into a message.
        busy.value = false
    }
}

/**
 * Builds {"ignore_nodes": [...]} with the ids in list order. An empty list gives an empty array.
 */
internal fun ignoreArgs(nodes: List<String>): JsonObject = buildJsonObject {
    putJsonArray("ignore_nodes") {
        for (node in nodes) add(JsonPrimitive(node))
    }
}

@Composable
private fun FirmwareSection(a: AntennaState) {
    SectionLabel("Firmware")
    OgCard {
        InfoRow("Geräte-ID", a.deviceId ?: "–")
        InfoRow("NodeID", a.nodeId ?: "–")
        a.deviceName?.let { InfoRow("Name auf der Antenne", it) }
        InfoRow("Version", a.fwVersion ?: "–")
        a.fwBuild?.let { InfoRow("Build", it) }
        // The order of the branches decides the label. A missing deviceId shows "–" even on a lab
        // radio, and a lab image is named as such even if diagnostics are also set.
        InfoRow(
            "Art",
            when {
                a.deviceId == null -> "–"
                a.labRadio -> "Lab-Image"
                a.radioDiagnostics -> "Team-Firmware, Diagnoseprofil"
                else -> "Team-Firmware"
            },
        )
        a.vaultStatus?.let { InfoRow("Tresor", it) }
        a.secureBoot?.let { InfoRow("Secure Boot", if (it) "an" else "aus") }
        a.flashEncryption?.let { InfoRow("Flash-Verschlüsselung", if (it) "an" else "aus") }
        // A timeout of 0 is shown as "nie". Any other value is shown in seconds, e.g. 300 → "300
        // s".
        a.lockTimeoutS?.let { InfoRow("Sperrt ohne Befehl nach", if (it == 0) "nie" else "$it s") }
        // The raw lock reason is shortened by lockReasonShort. Unknown reasons are shown as they
        // come.
        a.lastLock?.let {
            InfoRow("Zuletzt gesperrt", "${Formats.time(it.at)} · ${lockReasonShort(it.reason)}")
        }
        a.lastDeviceError?.let { InfoRow("Letzter Gerätefehler", it) }
        // Always present and passed true for the third InfoRow argument, like the other summary
        // rows at the end of a card.
        InfoRow("Verlorene Ereignisse", a.droppedEvents?.toString() ?: "–", true)
    }
}

/** Short form of a lock reason for the firmware card. */
private fun lockReasonShort(reason: String): String = when (reason) {
    "heartbeat_timeout" -> "App nicht gemeldet"
    "factory_reset" -> "zurückgesetzt"
    "restart" -> "Neustart"
    "lock" -> "gesperrt"
    else -> reason
}

@Composable
private fun RadioSection(a: AntennaState) {
    val r = a.radio
    SectionLabel("Funk")
    OgCard {
        // radioRunning has three states. null means unknown, and false adds the error code if one
        // is present, e.g. "aus (Fehler 3)".
        InfoRow(
            "Funkmodul",
            when (a.radioRunning) {
                true -> "läuft"
                false -> "aus" + (a.radioError?.let { " (Fehler $it)" } ?: "")
                null -> "–"
            },
        )
        // Frequency always gets a row, "–" when unknown. The other radio rows below are left out
        // entirely when their value is null.
        InfoRow("Frequenz", r?.freqMhz?.let { Formats.exactMhz(it) + " MHz" } ?: "–")
        r?.bwKhz?.let { InfoRow("Bandbreite", Formats.exactMhz(it) + " kHz") }
        r?.sf?.let { InfoRow("Spreading Factor", "SF$it") }
        r?.cr?.let { InfoRow("Coding Rate", "4/$it") }
        r?.txPowerDbm?.let { InfoRow("Sendeleistung", "$it dBm") }
        r?.preamble?.let { InfoRow("Präambel", "$it Symbole") }
        // Formatted as two-digit uppercase hex, e.g. 5 → "0x05", 171 → "0xAB".
        r?.syncWord?.let { InfoRow("Sync-Word", "0x" + it.toString(16).uppercase().padStart(2, '0')) }
        InfoRow("Sendezeit 23 Bytes", r?.airtime23Ms?.let { "≈ $it ms" } ?: "–", true)
    }
}

@Composable
private fun MeshSection(mesh: MeshConfig?, enabled: Boolean, onChange: (JsonObject) -> Unit) {
    SectionLabel("Mesh")
    OgCard {
        // With no mesh config, the card shows one row and the rest of the card is skipped through
        // return@OgCard.
        if (mesh == null) {
            InfoRow("Mesh-Einstellungen", "nicht gelesen", true)
            return@OgCard
        }
        // The hop row appears only if the antenna reports a default hop limit.
        mesh.hopDefault?.let { hop ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .alpha(if (enabled) 1f else 0.4f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Hop-Limit", style = OgType.body)
                    Text(
                        "Wie oft andere Geräte eine eigene Nachricht höchstens weiterleiten " +
                            "(0 = nur direkt).",
                        style = OgType.help.copy(fontSize = 13.sp),
                    )
                }
                // The − and + buttons keep the value between 0 and 7. Each click sends one key
                // with the next value, e.g. hop 3 and − sends {"hop_default": 2}. The number shown
                // stays at 3 until the mesh state changes.
                SmallButton(
                    label = "−",
                    enabled = enabled && hop > 0,
                    contentDescription = "Hop-Limit verringern",
                    onClick = { onChange(buildJsonObject { put("hop_default", hop - 1) }) },
                )
                Text(
                    text = hop.toString(),
                    modifier = Modifier.semantics { contentDescription = "Hop-Limit $hop" },
                    style = OgType.value.copy(fontSize = 16.sp),
                )
                SmallButton(
                    label = "+",
                    enabled = enabled && hop < 7,
                    contentDescription = "Hop-Limit erhöhen",
                    onClick = { onChange(buildJsonObject { put("hop_default", hop + 1) }) },
                )
            }
            CardDivider()
        }
        // The locked-relay switch is nested here, so it only appears when relayEnabled is known
        // too. It is disabled while relaying is off.
        mesh.relayEnabled?.let { relay ->
            SwitchRow(
                "Weiterleiten",
                "Nachrichten anderer Geräte weitersenden.",
                relay,
                enabled,
                { onChange(buildJsonObject { put("relay_enabled", it) }) },
            )
            CardDivider()
            mesh.relayWhenLocked?.let { locked ->
                SwitchRow(
                    "Auch gesperrt weiterleiten",
                    "Die Antenne leitet weiter, auch wenn kein Handy sie entsperrt hat.",
                    locked,
                    enabled && relay,
                    { onChange(buildJsonObject { put("relay_when_locked", it) }) },
                )
                CardDivider()
            }
        }
        mesh.retries?.let { InfoRow("Wiederholungen pro Nachricht", it.toString()) }
        // CAD is shown read-only with three states: an, aus, or "–" when unknown.
        InfoRow("Kanalprüfung vor dem Senden (CAD)", mesh.cadEnabled?.let { if (it) "an" else "aus" } ?: "–", true)
    }
}

/** Kleine Taste, z. B. für den Hop-Limit. */
@Composable
private fun SmallButton(label: String, enabled: Boolean, contentDescription: String, onClick: () -> Unit) {
    // The same shape is used for clip and border so the outline follows the rounded background.
    val shape = RoundedCornerShape(12.dp)
    // Alpha comes after background and border so the whole button dims when disabled.
    // clickable(enabled = false) also stops clicks. The semantics description replaces the short
    // visible label such as "−" for screen readers. Padding is last, so it sits inside the border.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(Og.surface2)
            .border(1.dp, Og.border, shape)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            modifier = Modifier.padding(vertical = 8.dp),
            style = TextStyle(
                color = Og.text,
                fontSize = 15.sp,
                fontWeight = FontWeight(600),
                fontFamily = grotesk,
            ),
        )
    }
}
