/*
 * Renders the contacts home screen, which shows the conversation list or an empty state, along
 * with a small help screen. ContactsScreen collects the conversations, antenna state and settings
 * from LocalApp and draws a header, the antenna status line, an optional re-pair banner, the list
 * and a footer. Each list row is a ConversationRow, whose second line comes from preview.
 * AntennaStatusLine uses antennaStatusTitle for its heading and derives its detail text from the
 * same AntennaState. A long press on the title sets local state that opens DemoMenu as an overlay.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.domain.AntennaActivity
import ch.offgrid.android.domain.AntennaPhase
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.ConversationItem
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.KeyPattern
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.AvatarVariant
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgAvatar
import ch.offgrid.android.ui.components.OgBadge
import ch.offgrid.android.ui.components.OgBanner
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconButton
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.SignalBars
import ch.offgrid.android.ui.components.StatusDot
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.patternFor
import ch.offgrid.android.ui.components.rememberNow
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.launch

/**
 * Each button and banner action either navigates through nav or launches a coroutine on app.scope,
 * so this composable holds only the demoMenu flag as its own state.
 */
@Composable
fun ContactsScreen(nav: NavHostController) {
    val app = LocalApp.current
    // The initial value is null, not an empty list, so "not loaded yet" can be told apart from "no
    // conversations" in the early return below.
    val loadedConversations by app.messaging.conversations.collectAsStateWithLifecycle(null)
    val antenna by app.antenna.state.collectAsStateWithLifecycle()
    val values by app.settings.values.collectAsStateWithLifecycle()
    // Stays null until the suspending installId() call returns, and only then can the avatar seed
    // fall back to it.
    val installId by produceState<String?>(null) { value = app.settings.installId() }
    val now = rememberNow()
    // Set to true by a long press on the title, and reset by the DemoMenu dismiss callback.
    var demoMenu by remember { mutableStateOf(false) }
    // Noch nicht geladen: nichts anzeigen.
    val conversations = loadedConversations ?: return
    // The seed prefers the stored own public key, then the install id, and finally an empty
    // string. Because both are remember keys, the pattern is rebuilt only when one of them
    // changes.
    val ownPattern = remember(values["own_public_key"], installId) {
        KeyPattern.fromSeed(values["own_public_key"] ?: installId ?: "")
    }

    Box(Modifier.fillMaxSize()) {
        Page {
            // Logo oben links, Buttons oben rechts.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 6.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                // The long press is the only way in this code to open the demo menu. The heading
                // semantics mark the title for accessibility services.
                Text("OffGrid", style = OgType.appTitle, modifier = Modifier.semantics { heading() }.pointerInput(Unit) { detectTapGestures(onLongPress = { demoMenu = true }) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OgIconButton(OgIcon.Settings, "Einstellungen", { nav.navigate("einstellungen") })
                    // With no conversations, these extra buttons are hidden and the footer offers
                    // "Erster Kontakt" instead.
                    if (conversations.isNotEmpty()) {
                        // Creating a group needs both a non-null antenna.groups value and at least
                        // one contact in state "active". Pending or unpaired contacts alone do not
                        // show the button.
                        if (antenna.groups != null && conversations.count { it.contact?.state == "active" } > 0) {
                            OgIconButton(OgIcon.Users, "Gruppe erstellen", { nav.navigate("gruppe/neu") })
                        }
                        OgIconButton(OgIcon.Plus, "Kontakt hinzufügen", { nav.navigate(Routes.add()) })
                    }
                }
            }
            // Antennenstatus direkt unter der Kopfzeile, immer sichtbar.
            AntennaStatusLine(antenna) { nav.navigate("verbinden") }
            // Hinweis, wenn die Antenne jemanden nicht mehr kennt (nach Reset oder
            // Neuflashen).
            val repair = values["repair_notice"]?.toIntOrNull()?.takeIf { it > 0 }
            if (repair != null) {
                val n = if (repair == 1) "einen Kontakt" else "$repair Kontakte"
                OgBanner(
                    "Neu koppeln",
                    "Die Antenne kennt $n nicht mehr, weil sie zurückgesetzt oder neu geflasht wurde. Scannt eure Codes erneut, dann könnt ihr wieder schreiben.",
                    "OK",
                    { app.scope.launch { removeRepairNotice(app) } },
                )
            }
            // The bottom gap is 0dp when the empty state follows and 8dp above the list.
            HorizontalDivider(
                Modifier.padding(start = 20.dp, end = 20.dp, top = 6.dp, bottom = if (conversations.isEmpty()) 0.dp else 8.dp),
                thickness = 1.dp, color = Og.line,
            )
            if (conversations.isEmpty()) {
                // weight(1f) gives the empty state or the list all of the height left in the Page
                // column, which keeps the Footer at the bottom.
                EmptyState(ownPattern, Modifier.weight(1f))
            } else {
                LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    // Keys must be unique and stable. A contact uses its id plus "false", for
                    // example id 5 becomes "5false". A group uses its negated id plus "true", so
                    // group id 5 becomes "-5true" and cannot clash with contact 5.
                    items(conversations.size, key = { i -> conversations[i].let { item -> (item.contact?.id ?: -(item.group?.id ?: 0L)).toString() + (item.group != null) } }, itemContent = ContactItemContent(conversations, now, nav))
                }
            }
            Footer {
                // The primary action depends on the list: "Erster Kontakt" when it is empty,
                // otherwise a secondary button for connecting the antenna.
                if (conversations.isEmpty()) OgButton("Erster Kontakt", onClick = { nav.navigate(Routes.add()) })
                else OgButton("USB-C-Antenne verbinden", { nav.navigate("verbinden") }, variant = ButtonVariant.Secondary)
                TextButton(onClick = { nav.navigate("hilfe") }, modifier = Modifier.fillMaxWidth()) { Text("Hilfe", style = OgType.meta) }
            }
        }
        // DemoMenu is declared after Page inside the Box, so it draws on top of the whole page.
        DemoMenu(demoMenu) { demoMenu = false }
    }
}

/** Zeile unter dem App-Namen: Verbindungsstatus, Tippen oeffnet den Verbindungs-Screen. */
@Composable
fun AntennaStatusLine(antenna: AntennaState, onClick: () -> Unit) {
    // When ready is true, the detail text and the status dot take their connected form.
    val ok = antenna.ready
    // Art des Hosts (USB) plus die vom Knoten selbst gemeldete Funkfrequenz.
    val transport = if (antenna.kind == LinkKind.SIMULATED) "Simuliert" else "USB-C"
    // Order matters here. A ready antenna whose radio reports false shows the radio warning. A
    // null radioRunning still counts as running, and a null frequency falls back to "868".
    val detail = when {
        ok && antenna.radioRunning == false -> "· Funkmodul nicht bereit"
        ok -> "· $transport · ${antenna.freqMhz?.let { Formats.band(it) } ?: "868"} MHz"
        // While connecting, the current activity text is shown if there is one, otherwise a
        // generic "verbindet …".
        antenna.phase == AntennaPhase.CONNECTING -> "· " + (antenna.activity?.text() ?: "verbindet …")
        antenna.busy -> "· sucht …"
        else -> "· Tippen zum Verbinden"
    }
    // The outer padding lies outside the tap area. The clip comes before clickable so the ripple
    // keeps the rounded corners. The inner padding follows clickable, so the padded area is part
    // of the target.
    Row(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .heightIn(min = 44.dp) // 44dp-Trefferflaeche
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StatusDot(ok)
        // FlowRow lets the detail text wrap under the title when the width is too small for both
        // on one line.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(antennaStatusTitle(antenna), style = OgType.preview.copy(color = Og.text2), modifier = Modifier.align(Alignment.CenterVertically))
            Text(detail, style = OgType.meta, modifier = Modifier.align(Alignment.CenterVertically))
        }
    }
}

/**
 * The first matching branch wins. A relock during CONNECTING is reported as "gesperrt" even when
 * busy is also true. An ERROR phase reads "gesperrt" only when deviceState is "locked".
 */
fun antennaStatusTitle(antenna: AntennaState): String = when {
    antenna.ready -> "Antenne verbunden"
    antenna.phase == AntennaPhase.CONNECTING && antenna.activity == AntennaActivity.RELOCKING -> "Antenne gesperrt"
    antenna.busy -> "Antenne wird verbunden"
    antenna.phase == AntennaPhase.ERROR && antenna.deviceState == "locked" -> "Antenne gesperrt"
    antenna.phase == AntennaPhase.ERROR -> "Antenne: Fehler"
    else -> "Antenne getrennt"
}

@Composable
internal fun ConversationRow(item: ConversationItem, now: Long, onClick: () -> Unit) {
    val contact = item.contact
    // Both flags are false for group rows, because contact is null there.
    val pending = contact?.state == "pending"
    val unpaired = contact?.state == "unpaired"
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Og.rBtn))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A group gets a square pattern avatar, a pending or unpaired contact gets the
        // placeholder, and any other row must have a contact, because the !! throws otherwise.
        if (item.group != null) {
            OgAvatar(groupPattern(item.group), 48.dp, AvatarVariant.Square)
        } else if (pending || unpaired) {
            OgAvatar(null, 48.dp, AvatarVariant.Pending)
        } else {
            OgAvatar(patternFor(contact!!.fingerprint), 48.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A row with neither a group nor a contact would throw at this line.
                val conversationName = item.group?.name ?: contact!!.displayName
                Text(conversationName, style = OgType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Signal bars appear only on contact rows. Pending and unpaired contacts get level
                // 0 and no label.
                contact?.let {
                    val level = if (pending || unpaired) 0 else Formats.signalLevel(it.lastRssi, it.lastSeenAt, now)
                    SignalBars(level, label = if (!pending && !unpaired) Formats.signalLabel(level) else null)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A pending or unpaired status replaces the preview, the unread badge and the
                // time.
                if (pending) {
                    Text("Schlüssel ausstehend", style = OgType.preview.copy(color = Og.accent), modifier = Modifier.weight(1f))
                } else if (unpaired) {
                    Text("Neu koppeln", style = OgType.preview.copy(color = Og.danger), modifier = Modifier.weight(1f))
                } else {
                    Text(
                        preview(item),
                        style = OgType.preview.copy(color = if (item.unread > 0) Og.text2 else Og.text3),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OgBadge(item.unread)
                        // The time appears only when there is a last message and comes from its
                        // sentAt relative to now.
                        item.last?.let { last -> Text(Formats.listTime(last.sentAt, now), style = OgType.meta) }
                    }
                }
            }
        }
    }
}

/**
 * For example, a group with 4 members and no messages shows "Gruppe · 4 Mitglieder". An outgoing
 * "Hi" shows "Du: Hi". An incoming geo message in a group from an unnamed sender shows "?:
 * Standort". An incoming direct message shows only its text.
 */
private fun preview(item: ConversationItem): String {
    val last = item.last
    if (last == null) return item.group?.let { "Gruppe · ${item.memberCount} Mitglieder" } ?: "Noch keine Nachrichten"
    val text = if (last.kind == "geo") "Standort" else last.text
    return when (last.direction) {
        "out" -> "Du: $text"
        else -> item.group?.let { "${last.senderName ?: "?"}: $text" } ?: text
    }
}

/**
 * seed is the user's own key pattern, shown on the left. The placeholder avatar on the right
 * stands for the contact still to be added.
 */
@Composable
private fun EmptyState(seed: BooleanArray, modifier: Modifier) {
    // Zwei Avatare (du + das noch ausstehende Gegenueber) mit drei Punkten dazwischen.
    Column(modifier.fillMaxWidth().padding(horizontal = 36.dp), verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OgAvatar(seed, 56.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Three 5dp circles in the muted border colour.
                repeat(3) { Box(Modifier.size(5.dp).clip(CircleShape).background(Og.borderMuted)) }
            }
            OgAvatar(null, 56.dp, AvatarVariant.Pending)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Noch keine Kontakte", style = OgType.emptyTitle, modifier = Modifier.semantics { heading() })
            Text(
                "Triff dich mit jemandem, der OffGrid nutzt, und scannt gegenseitig eure Codes. Danach könnt ihr ohne Mobilnetz schreiben.",
                style = OgType.body2.copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/** "Hilfe" vom Kontakte-Screen: die Schritte in Kürze. */
@Composable
internal fun HelpScreen(nav: NavHostController) {
    Page {
        // The back action calls nav.back(), and backLabel gives that button its accessible
        // description.
        OgTopBar("Hilfe", onBack = { nav.back() }, backLabel = "Zurück zu den Kontakten")
        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Antenne: Steck die OffGrid-Antenne per USB-C ein. Über sie gehen deine Nachrichten per Funk, ohne Mobilnetz.", style = OgType.body2)
            Text("Kontakte: Trefft euch und scannt gegenseitig eure Codes. Danach könnt ihr schreiben, solange ihr in Reichweite seid.", style = OgType.body2)
            Text("Ausser Reichweite bleiben Nachrichten in der Warteschlange und werden später gesendet.", style = OgType.body2)
        }
    }
}
