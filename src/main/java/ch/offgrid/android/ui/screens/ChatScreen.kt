/*
 * Builds the direct chat with one contact, together with the header, list, bubble, composer and
 * status-text helpers that other chat screens can reuse. ChatScreen collects the contact lookup,
 * the messages, the antenna state and the location fix as lifecycle-aware state. MessageList turns
 * the messages into rows, and each row becomes either a location bubble or a MessageBubbleRow;
 * ChatComposer sends text or the own location. Local flags hold the draft, the opened message id,
 * the name being edited and the delete confirmation, and they open the message sheet and two
 * dialogs. metaFor, sendWarning and deliveryDetailText build the lines under a bubble from a
 * message's direction and status.
 */
package ch.offgrid.android.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.Geo
import ch.offgrid.android.domain.MessageDetails
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.Composer
import ch.offgrid.android.ui.components.DayDivider
import ch.offgrid.android.ui.components.LocationBubble
import ch.offgrid.android.ui.components.MessageBubble
import ch.offgrid.android.ui.components.OgAvatar
import ch.offgrid.android.ui.components.OgBanner
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.patternFor
import ch.offgrid.android.ui.components.rememberNow
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.launch

/**
 * Der Chat mit einem Kontakt: Nachrichten mit Tagestrennern, Text- und Standort-Bubbles,
 * Eingabeleiste mit Byte-Zähler und Standort-Button, Details und Reaktionen im Sheet.
 */
@Composable
fun ChatScreen(nav: NavHostController, contactId: Long) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // The flows are remembered per contactId, so they are created once per contact and not on
    // every recomposition. Until they first emit, the lookup is Loading and the list is empty.
    val contactLookup by remember(contactId) { app.messaging.contact(contactId).asLookup() }
        .collectAsStateWithLifecycle(initialValue = Lookup.Loading)
    val messages by remember(contactId) { app.messaging.messages(contactId) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val antenna by app.antenna.state.collectAsStateWithLifecycle()
    val fix by app.location.fix.collectAsStateWithLifecycle()
    val now = rememberNow()
    // rememberSaveable keeps an unsent draft across configuration changes; the dialog and sheet
    // flags use plain remember and reset.
    var draft by rememberSaveable { mutableStateOf("") }
    // Only the id is kept. The message itself is looked up in the current list each time, so the
    // sheet shows its latest status, and it gets null if the message leaves the list.
    var viewingId by remember { mutableStateOf<Long?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Der Name im Bearbeiten-Dialog; null, solange der Dialog zu ist.
    var editName by remember { mutableStateOf<String?>(null) }

    // Gelesen-Marke nach jeder neuen Nachricht nachziehen.
    LaunchedEffect(messages.size) { app.messaging.markRead(contactId) }
    // This is true only for Gone, not while the lookup is still Loading.
    LeaveWhenGone(contactLookup == Lookup.Gone, nav)
    // Registers this direct conversation with the notifier for as long as the screen stays
    // composed.
    ConversationOnScreen(Conversation.Direct(contactId))

    // Eigenen Standort bestimmen und als Nachricht senden; ohne Fix wird nichts gesendet.
    fun sendLocation() {
        // The coroutine runs in the screen's remembered scope and is cancelled when ChatScreen
        // leaves composition.
        scope.launch { app.location.locate()?.let { app.messaging.sendLocation(contactId, it) } }
    }
    // Registered before the early return below, so the launcher is set up whether or not the
    // contact has loaded.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        sendLocation()
    }

    val contact = contactLookup.found
    // While the contact is loading or gone, only an empty Page is shown, and nothing below runs,
    // the dialogs included.
    if (contact == null) {
        Page {}
        return
    }
    val viewing = viewingId?.let { id -> messages.firstOrNull { it.id == id } }

    // The Box lets MessageSheet draw over the Page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Page {
            ChatHeader(
                title = contact.displayName,
                subtitle = Formats.lastSeen(contact.lastSeenAt, now),
                onBack = { nav.back() },
                leading = { OgAvatar(patternFor(contact.fingerprint), 40.dp) },
                trailing = {
                    TextButton(onClick = { editName = contact.displayName }) { Text("Bearbeiten", style = OgType.meta.copy(color = Og.accent)) }
                },
            )
            // The banner shows only while the antenna is not ready; its button goes to the connect
            // route.
            if (!antenna.ready) DisconnectedBanner { nav.navigate(Routes.CONNECT) }

            // The weight lets the list take all the height between the header and the composer.
            MessageList(
                messages = messages,
                now = now,
                modifier = Modifier.weight(1f),
                emptyText = "Noch keine Nachrichten. Schreib die erste.",
            ) { row ->
                val m = row.message
                val lat = m.lat
                val lon = m.lon
                // A location bubble needs kind "geo" and both coordinates; a geo message missing
                // either one falls back to a text bubble.
                if (m.kind == "geo" && lat != null && lon != null) {
                    // fix is a delegated property, so it is copied into a local val to allow the
                    // null checks below to smart-cast.
                    val own = fix
                    val out = m.direction == "out"
                    // Distanz und Richtung nur für eingehende Standorte, wenn ein eigener Fix da ist.
                    val bearing = if (!out && own != null) Geo.bearingDegrees(own.latitude, own.longitude, lat, lon) else null
                    // The distance headline follows the same rule as the bearing: only for
                    // incoming locations and only when there is an own fix.
                    LocationBubble(
                        outgoing = out,
                        status = m.status,
                        title = if (out) "Mein Standort" else "Standort von ${contact.displayName}",
                        coordinate = Geo.formatCoordinate(lat, lon),
                        accuracy = m.accuracyM?.let { Geo.formatAccuracy(it) },
                        meta = metaFor(m, antenna.ready),
                        headline = if (own != null && !out) Geo.formatDistance(Geo.distanceMeters(own.latitude, own.longitude, lat, lon)) else null,
                        subline = bearing?.let { "Richtung ${Geo.compassName(it)}" },
                        bearing = bearing,
                        onOpen = { nav.navigate(Routes.location(contactId, m.id)) },
                        onRetry = { app.messaging.retry(m.id) },
                        topSpacing = row.groupStart,
                        continued = row.continued,
                    )
                } else {
                    // In a direct chat, the senderName lambda returns null, so a label appears
                    // only if the stored message carries a sender name. A long press stores the
                    // id, which opens the sheet.
                    MessageBubbleRow(
                        message = row,
                        sendWarning = sendWarning(row, app, antenna),
                        senderName = { null },
                        deliveryLine = { it.deliveryDetailText() },
                        onOpen = { viewingId = it.id },
                    )
                }
            }
            // The split lambda hands the antenna to MessageLimits.split, so the part count follows
            // the antenna's current limits instead of the composer's default splitRaw.
            ChatComposer(
                draft,
                { draft = it },
                contact.displayName,
                antenna,
                {
                    // sendText is called directly with the untrimmed draft of this recomposition,
                    // and the field is cleared right after.
                    app.messaging.sendText(contact.id, draft)
                    draft = ""
                },
                {
                    // Fine and coarse location are requested together; the launcher's result
                    // callback then tries sendLocation.
                    if (app.location.needsPermission()) {
                        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    } else {
                        sendLocation()
                    }
                },
                antenna.maxTextBytes,
                split = { MessageLimits.split(it, antenna) },
            )
        }
        // The sheet gets the resolved message, or null when none is open; closing it resets
        // viewingId.
        MessageSheet(viewing, contact.displayName, { viewingId = null }, onReact = { m, emoji -> app.messaging.react(m, emoji) })
    }

    // The dialog is open while editName is non-null. Each edit is clamped to MAX_NAME_BYTES, and
    // Save is enabled only for a valid name. Save clears editName first and then renames with the
    // captured name, passing the existing first and last name unchanged. The dismiss button does
    // not cancel: it closes this dialog and opens the delete confirmation, while a tap outside
    // only closes it.
    editName?.let { name ->
        AlertDialog(
            onDismissRequest = { editName = null },
            title = { Text("Kontakt bearbeiten") },
            text = {
                OgTextField(
                    label = "Name",
                    value = name,
                    onChange = { editName = MessageLimits.clampToBytes(it, MessageLimits.MAX_NAME_BYTES) },
                )
            },
            confirmButton = {
                TextButton(enabled = MessageLimits.isValidName(name), onClick = {
                    editName = null
                    scope.launch { app.messaging.renameContact(contact.id, name, contact.firstName, contact.lastName) }
                }) { Text("Speichern") }
            },
            dismissButton = {
                TextButton(onClick = {
                    editName = null
                    confirmDelete = true
                }) { Text("Kontakt löschen", color = Og.danger) }
            },
        )
    }

    if (confirmDelete) {
        // Deletion runs in the screen's scope after the dialog closes.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Kontakt löschen?") },
            text = { Text("${contact.displayName} und alle Nachrichten werden von diesem Handy und der Antenne gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    // Der Chat verlässt sich auf LeaveWhenGone, sobald der Kontakt fehlt.
                    scope.launch { removeContact(app, contact.id) }
                }) { Text("Löschen", color = Og.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
        )
    }
}

/** Meldet dem Notifier die offene Konversation und räumt ihre Benachrichtigung weg. */
@Composable
internal fun ConversationOnScreen(conversation: Conversation) {
    // The notifier is told which conversation is on screen, and any of its pending notifications
    // is cancelled right away.
    val notifier = LocalApp.current.notifier
    DisposableEffect(conversation) {
        notifier.visible = conversation
        notifier.cancel(conversation)
        // The visible conversation is cleared only if it is still this one, so a screen that
        // registered its own conversation in the meantime is not overwritten.
        onDispose { if (notifier.visible == conversation) notifier.visible = null }
    }
}

/** Kopfzeile eines Chats: Zurück, Avatar, Titel mit Untertitel, Aktionen rechts. */
@Composable
internal fun ChatHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    leading: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
) {
    // The weighted column pushes the trailing actions to the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button shows only the "‹" glyph, so the contentDescription gives it a spoken
        // name.
        TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Zurück" }) {
            Text("‹", style = OgType.display)
        }
        leading()
        Column(Modifier.weight(1f)) {
            // The title is one line with an ellipsis and is marked as a heading for screen-reader
            // navigation.
            Text(title, style = OgType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.semantics { heading() })
            if (subtitle != null) Text(subtitle, style = OgType.meta, maxLines = 1)
        }
        trailing()
    }
    HorizontalDivider(thickness = 1.dp, color = Og.line)
}

/** Hinweis im Chat, solange die Antenne nicht verbunden ist. */
@Composable
internal fun DisconnectedBanner(onConnect: () -> Unit) {
    OgBanner(
        "Antenne getrennt",
        "Nachrichten bleiben in der Warteschlange, bis die Antenne wieder verbunden ist.",
        "Verbinden",
        onConnect,
    )
}

/** Die Nachrichten mit Tagestrennern; neue Nachrichten scrollen ans Ende. */
@Composable
internal fun MessageList(
    messages: List<MessageEntity>,
    now: Long,
    modifier: Modifier,
    emptyText: String,
    row: @Composable (MessageRow.Msg) -> Unit,
) {
    // An empty list shows only the centred text; no LazyColumn or scroll state is created.
    if (messages.isEmpty()) {
        Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(emptyText, style = OgType.body2.copy(textAlign = TextAlign.Center))
        }
        return
    }
    // The rows are rebuilt only when the message list or now changes.
    val rows = remember(messages, now) { messageRows(messages, now) }
    val listState = rememberLazyListState()
    // Keyed on the row count, so the list jumps to the end on first display and when rows are
    // added, but not on status updates that keep the count.
    LaunchedEffect(rows.size) { listState.scrollToItem(rows.lastIndex) }
    LazyColumn(
        modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Stable keys keep item state and scroll position when rows are inserted; contentType by
        // class lets the list reuse compositions only between rows of the same kind.
        items(rows, key = { it.key }, contentType = { it::class }) { r ->
            when (r) {
                is MessageRow.Day -> DayDivider(r.label)
                is MessageRow.Msg -> row(r)
            }
        }
    }
}

/** Eine Textnachricht als Bubble; langes Drücken öffnet die Details, Fehlschläge lassen sich neu senden. */
@Composable
internal fun MessageBubbleRow(
    message: MessageRow.Msg,
    sendWarning: String?,
    senderName: (MessageEntity) -> String?,
    deliveryLine: (MessageEntity) -> String?,
    onOpen: (MessageEntity) -> Unit,
) {
    // The antenna state is collected here as well, so the meta line follows readiness even though
    // the caller passes only a warning.
    val app = LocalApp.current
    val antenna by app.antenna.state.collectAsStateWithLifecycle()
    val m = message.message
    // A stored sender name takes precedence over the senderName lambda, and a send warning takes
    // precedence over the delivery line.
    MessageBubble(
        out = m.direction == "out",
        status = m.status,
        text = m.text,
        meta = metaFor(m, antenna.ready),
        topGap = message.groupStart,
        continued = message.continued,
        label = if (message.showSender) m.senderName ?: senderName(m) else null,
        footnote = sendWarning ?: deliveryLine(m),
        onRetry = { app.messaging.retry(m.id) },
        onLongPress = { onOpen(m) },
        reaction = m.peerReaction,
    )
}

/** Eingabeleiste eines Chats: zählt Bytes und Funksprüche nach den Grenzen der Antenne. */
@Composable
internal fun ChatComposer(
    draft: String,
    onDraft: (String) -> Unit,
    recipient: String,
    antenna: AntennaState,
    onSend: () -> Unit,
    onLocate: (() -> Unit)?,
    maxBytes: Int,
    split: (String) -> List<String> = { MessageLimits.splitRaw(it, maxBytes) },
) {
    // coerceAtLeast(1) makes an empty draft still count as one message. The byte count uses the
    // trimmed draft, so outer spaces are not counted, while split sees the untrimmed text.
    val parts = split(draft).size
    Composer(
        text = draft,
        onTextChange = onDraft,
        placeholder = "Nachricht an $recipient",
        label = "Nachricht",
        sendLabel = "Senden",
        charCount = MessageLimits.utf8Bytes(draft.trim()),
        charLimit = maxBytes,
        onSend = onSend,
        onLocate = onLocate,
        messageCount = parts.coerceAtLeast(1),
        maxMessages = MessageLimits.MAX_PARTS,
    )
}

/** Zeit und, für eigene Nachrichten, der kurze Status unter der Bubble. */
internal fun metaFor(m: MessageEntity, ready: Boolean): String {
    // Incoming messages show the time only.
    val time = Formats.time(m.sentAt)
    if (m.direction != "out") return time
    return when (m.status) {
        // Queued messages add "wird gesendet" while the antenna is ready and "wartet" otherwise,
        // after the formatted time and a middle dot.
        MessageStatus.LOCAL_QUEUED, MessageStatus.DEVICE_QUEUED -> if (ready) "$time · wird gesendet" else "$time · wartet"
        // For a failed message, the status text from MessageDetails replaces the time completely.
        MessageStatus.FAILED -> MessageDetails.status(m)
        else -> time
    }
}

/** Warnung unter einer eigenen Nachricht: warum sie nicht oder noch nicht rausgeht. */
internal fun sendWarning(message: MessageRow.Msg, @Suppress("UNUSED_PARAMETER") app: AppContainer, antenna: AntennaState): String? {
    // The order of cases matters: a failure wins, a queued message with the antenna not ready wins
    // over a stopped radio, and radioRunning is compared with false so an unknown null state gives
    // no warning.
    val m = message.message
    if (m.direction != "out") return null
    return when {
        m.status == MessageStatus.FAILED -> MessageDetails.reason(m.failReason)
        (m.status == MessageStatus.LOCAL_QUEUED || m.status == MessageStatus.DEVICE_QUEUED) && !antenna.ready -> "Wird gesendet, sobald die Antenne verbunden ist."
        (m.status == MessageStatus.LOCAL_QUEUED || m.status == MessageStatus.DEVICE_QUEUED) && antenna.radioRunning == false -> "Funkmodul der Antenne nicht bereit"
        else -> null
    }
}

/** Zustelldaten einer zugestellten Nachricht in einer Zeile: Hops, Wiederholungen, Laufzeit. */
internal fun MessageEntity.deliveryDetailText(): String? {
    // Only delivered outgoing messages get a line. Each null field is left out, zero hops reads
    // "direkt", and zero retries are omitted. For example, hops 2, retry 0 and rttMs 840 give "2
    // Hops · 840 ms". If all three are null, the result is null.
    if (direction != "out" || status != MessageStatus.DELIVERED) return null
    return listOfNotNull(
        hops?.let { if (it == 0) "direkt" else "$it Hops" },
        retry?.takeIf { it > 0 }?.let { "$it Wiederholungen" },
        rttMs?.let { "$it ms" },
    ).joinToString(" · ").ifEmpty { null }
}
