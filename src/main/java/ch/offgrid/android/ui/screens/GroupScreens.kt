/*
 * Builds the three group screens: creating a group from contacts with a finished handshake, the
 * group chat, and managing members. Each screen gets the app object through LocalApp and collects
 * the messaging and antenna flows with lifecycle awareness, so the UI recomposes whenever the
 * database or antenna state changes. The antenna's reported group limits, when present, cap the
 * member count (otherwise 8) and the text size. The chat and member screens resolve their group
 * through a lookup flow. While it is loading they show an empty page, and once it reports Gone,
 * LeaveWhenGone navigates away. Member changes and status refreshes map link errors to German user
 * messages and track a working flag and an error slot.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.R
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.domain.KeyPattern
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgBanner
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.SectionLabel
import ch.offgrid.android.ui.components.rememberNow
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Gruppen: anlegen (Kontakte wählen, Schlüssel per Funk), Chat,
// Mitglieder verwalten.

internal const val GROUP_NAME_ERROR =
    "Der Gruppenname muss 1 bis 24 Byte lang sein (Umlaute zählen doppelt)."

/** Das Muster jeder Gruppe ist deterministisch: Geräte-ID und
 *  Gruppen-ID - für alle Mitglieder dasselbe. */
internal fun groupPattern(group: GroupEntity): BooleanArray =
    KeyPattern.fromSeed("group:${group.deviceId}:${group.deviceGroupId}")

/**
 * Toggles one id. An id already present is removed, a new id is added only while the list is below
 * max, and otherwise the list comes back unchanged. Example: selected [3, 5] with max 2 gives [3]
 * for id 5 and leaves the list as is for id 7.
 */
internal fun toggleMember(selected: List<Long>, id: Long, max: Int): List<Long> = when {
    id in selected -> selected - id
    selected.size < max -> selected + id
    else -> selected
}

// ----- Gruppe anlegen -----

@Composable
fun NewGroupScreen(nav: NavHostController) {
    val c = LocalApp.current
    val scope = rememberCoroutineScope()
    val contacts by c.messaging.contacts.collectAsStateWithLifecycle(initialValue = emptyList())
    val antenna by c.antenna.state.collectAsStateWithLifecycle()
    // Until the antenna has reported its group limits, the cap falls back to 8 other members.
    val limit = antenna.groups?.maxOtherMembers ?: 8
    // Only contacts whose state is exactly "active" can be picked. Any other state is left out of
    // the list.
    val eligible = contacts.filter { it.state == "active" }
    // The name, selection and error survive configuration changes through rememberSaveable. The
    // working flag uses plain remember, so it resets.
    val nameState = rememberSaveable { mutableStateOf("") }
    val name by nameState
    // The selection is kept as a LongArray of contact ids, so rememberSaveable can store it.
    val selectedState = rememberSaveable { mutableStateOf(longArrayOf()) }
    val selected by selectedState
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    val error by errorState
    val workingState = remember { mutableStateOf(false) }
    val nameValid = MessageLimits.isValidName(name)
    // The stored selection is re-checked against the current eligible list on every recomposition,
    // so a contact that is deleted or no longer active drops out of the count and the footer. The
    // saved array itself still holds it. Example: stored [4, 9] where contact 9 has left "active"
    // gives [4], and the label shows "1 von 8".
    val selectedList = selected.toList().filter { id -> eligible.any { it.id == id } }

    Page {
        OgTopBar("Neue Gruppe", onBack = { nav.back() }, backLabel = "Zurück zu den Kontakten")
        // weight(1f) lets this scrolling column take the height left over, which keeps the Footer
        // below it on screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OgCard(Modifier.padding(top = 8.dp), true) {
                NewGroupScreenNameField(nameState, nameValid)
            }
            SectionLabel("Mitglieder · ${selectedList.size} von $limit", uppercase = false, fontWeight = 500)
            OgCard {
                // The contacts flow starts as an empty list, so this hint can show briefly before
                // the first emission.
                if (eligible.isEmpty()) {
                    Text(
                        "Noch keine Kontakte mit abgeschlossenem Handshake.",
                        style = OgType.help,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                } else {
                    // The member list gets the state holder itself so it can write the new
                    // selection back. The count and limit shown above come from the filtered list.
                    NewGroupScreenMemberList(eligible, selectedList, limit, selectedState)
                }
            }
            Text(
                "Nur Kontakte mit abgeschlossenem Handshake. Jedes Mitglied " +
                    "bekommt den Gruppenschlüssel per Funk.",
                style = OgType.help.copy(lineHeight = 1.45.em),
                modifier = Modifier.padding(start = 28.dp, top = 14.dp, end = 28.dp),
            )
            // The error is written by the footer through errorState and shown under the help text.
            error?.let { OgNote(it) }
        }
        Footer(0.dp) {
            // The footer gets the name check, the filtered selection and the raw state holders, so
            // the creation step can read and reset them.
            NewGroupScreenFooter(nameValid, selectedList, errorState, scope, c, nameState, nav, workingState)
        }
    }
}

// ----- Gruppen-Chat -----

@Composable
fun GroupChatScreen(nav: NavHostController, groupId: Long) {
    val c = LocalApp.current
    // remember(groupId) keeps one lookup flow across recompositions and rebuilds it only when
    // groupId changes. Collection starts as Loading.
    val groupLookup by remember(groupId) { c.messaging.group(groupId).asLookup() }
        .collectAsStateWithLifecycle(initialValue = Lookup.Loading)
    val messages by c.messaging.groupMessages(groupId)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val members by c.messaging.members.collectAsStateWithLifecycle(initialValue = emptyList())
    val antenna by c.antenna.state.collectAsStateWithLifecycle()
    val now = rememberNow()
    var draft by rememberSaveable { mutableStateOf("") }
    var viewingId by remember { mutableStateOf<Long?>(null) }

    // Ungelesen-Grenze nach jeder neuen Nachricht nach vorn.
    LaunchedEffect(messages.size) { c.messaging.markGroupRead(groupId) }

    // Only Gone navigates away. Loading just falls through to the empty page below.
    LeaveWhenGone(groupLookup == Lookup.Gone, nav)
    ConversationOnScreen(Conversation.Group(groupId))

    val group = groupLookup.found
    // The early return comes after LeaveWhenGone and ConversationOnScreen, so both are called in
    // every lookup state.
    if (group == null) {
        Page {}
        return
    }
    // The members flow holds the rows of all groups, so it is filtered by groupId first. One is
    // added for this device. Example: 3 member rows give "4 Mitglieder".
    val memberCount = members.count { it.groupId == groupId } + 1 // plus uns selbst
    // Key delivery status is only evaluated for the owner. "queued" and "pending" both count as
    // pending.
    val keyPending = group.owner && members.any {
        it.groupId == groupId && (it.keyState == "queued" || it.keyState == "pending")
    }
    val keyFailed = group.owner && members.any {
        it.groupId == groupId && it.keyState == "failed"
    }
    val groupLimits = antenna.groups
    // The opened message is looked up again in the current list on every recomposition. If it
    // disappears, viewing becomes null.
    val viewing = viewingId?.let { id -> messages.firstOrNull { it.id == id } }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Page {
            ChatHeader(
                title = group.name,
                subtitle = "Gruppe · $memberCount Mitglieder",
                onBack = { nav.back() },
                leading = { GroupChatAvatar(group)() },
                trailing = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GroupChatMembersButton(nav, groupId)()
                        IconButton(onClick = { nav.navigate(Routes.groupMembers(groupId)) }) {
                            Icon(painterResource(R.drawable.ic_lucide_scan), contentDescription = "Prüfen")
                        }
                    }
                },
            )
            // When the antenna is not ready, a banner leads to the "verbinden" route.
            if (!antenna.ready) DisconnectedBanner { nav.navigate("verbinden") }
            when {
                // Failure is checked first, so a group with both failed and pending keys shows
                // only the failure banner.
                keyFailed -> OgBanner(
                    title = "Schlüssel fehlt",
                    body = "Nicht alle Mitglieder haben den Gruppenschlüssel bekommen. " +
                        "Sie können noch nicht mitlesen.",
                    action = "Mitglieder",
                    onAction = { nav.navigate(Routes.groupMembers(groupId)) },
                )
                keyPending -> OgNote("Der Gruppenschlüssel wird noch an Mitglieder gesendet.")
            }

            MessageList(
                messages = messages,
                now = now,
                modifier = Modifier.weight(1f),
                emptyText = "Noch keine Nachrichten. Schreib die erste.",
            ) { message ->
                MessageBubbleRow(
                    message = message,
                    sendWarning = sendWarning(message, c, antenna),
                    senderName = {
                        it.senderNodeId?.let { nodeId -> "Knoten $nodeId" }
                    },
                    deliveryLine = { it.deliveryDetailText() },
                    onOpen = { viewingId = it.id },
                )
            }
            ChatComposer(
                draft,
                { draft = it },
                group.name,
                antenna,
                {
                    // The draft is cleared right after the text is handed to sendGroupText.
                    c.messaging.sendGroupText(group.id, draft)
                    draft = ""
                },
                null,
                groupLimits?.maxTextBytes ?: MessageLimits.DEFAULT_MAX_TEXT_BYTES,
            )
        }
        // Dismissing the sheet clears viewingId, which makes viewing null again.
        MessageSheet(viewing, null, { viewingId = null })
    }
}

// ----- Mitglieder -----

@Composable
fun GroupMembersScreen(nav: NavHostController, groupId: Long) {
    val c = LocalApp.current
    val scope = rememberCoroutineScope()
    val groupLookup by remember(groupId) { c.messaging.group(groupId).asLookup() }
        .collectAsStateWithLifecycle(initialValue = Lookup.Loading)
    val allMembers by c.messaging.members.collectAsStateWithLifecycle(initialValue = emptyList())
    // The State objects are kept, not just their values, because they are passed on to the body as
    // they are.
    val directContactsState = c.messaging.contacts.collectAsStateWithLifecycle(initialValue = emptyList())
    val directContacts by directContactsState
    val antennaState = c.antenna.state.collectAsStateWithLifecycle()
    val antenna by antennaState
    val addingIdsState = rememberSaveable { mutableStateOf(longArrayOf()) }
    val addingIds by addingIdsState
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    var error by errorState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState

    LeaveWhenGone(groupLookup == Lookup.Gone, nav)
    val group = groupLookup.found
    if (group == null) {
        Page {}
        return
    }
    // Only rows of this group, ordered by their member field.
    val members = allMembers.filter { it.groupId == groupId }.sortedBy { it.member }
    val groupLimits = antenna.groups
    val limit = groupLimits?.maxOtherMembers ?: 8
    // A contact can be added if it is active and no member row of this group points to it yet.
    val addable = directContacts.filter { contact ->
        contact.state == "active" && members.none { it.contactId == contact.id }
    }
    // The pending additions are filtered like the selection when creating a group, so contacts
    // that are no longer addable fall out.
    val adding = addingIds.toList().filter { id -> addable.any { it.id == id } }
    val isOwner = group.owner
    // Add and delete stay disabled for non-owners, while the antenna is not ready, and while
    // deviceGroupId is 0.
    val canChange = isOwner && antenna.ready && group.deviceGroupId != 0

    Page {
        // The body receives the computed lists and the state holders. It can set the error, the
        // working flag, the pending adds and the delete confirmation.
        with(GroupMembersScreenBody(group, nav, adding, members, limit, addable, c, groupId, canChange, errorState, scope, addingIdsState, directContactsState, antennaState, workingState, confirmDeleteState)) { Body() }
        // Non-owners can only re-read the antenna status.
        if (!isOwner) Footer {
            OgButton(
                label = "Antennenstatus prüfen",
                variant = ButtonVariant.Secondary,
                onClick = {
                    working = true
                    error = null
                    scope.launch {
                        val result = runCatching { c.antenna.refreshInfo() }
                        // The working flag is reset whether or not the refresh threw, and before
                        // the error is mapped.
                        working = false
                        result.exceptionOrNull()?.let {
                            error = when {
                                it is LinkClosedException -> "Antenne nicht verbunden."
                                // Here E_BUSY is read as the antenna not answering, unlike in
                                // change, where the same code means the group is locked.
                                it is LinkCommandException && it.error.code == "E_BUSY" ->
                                    "Die Antenne antwortet gerade nicht."
                                else -> "Der Antennenstatus war nicht lesbar."
                            }
                        }
                    }
                },
            )
        }
    }

    if (confirmDelete) {
        // The delete runs on c.scope, not on the scope from rememberCoroutineScope, which Compose
        // cancels when this screen leaves the composition.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    // Messaging.deleteGroup removes the local group and its messages once the
                    // antenna confirmed; the screen then leaves through LeaveWhenGone.
                    c.scope.launch { GroupDeleteAction(c, groupId, errorState).act(this) }
                }) { Text("Löschen", color = Og.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") }
            },
            text = {
                Text(
                    "Diese Gruppe und ein eventuell leerer Dedup-Slot werden entfernt. " +
                        "Gespeicherte Nachrichten bleiben erhalten.",
                )
            },
            shape = RoundedCornerShape(Og.rCard),
            containerColor = Og.surface,
        )
    }
}

/**
 * Runs a member change. It sets working, clears the old error, then runs block in the coroutine
 * and maps its failure to a message. Example: a LinkCommandException with code "E_INVALID_ARG"
 * shows the two-member rule and keeps the pending additions so the user can adjust them.
 */
internal fun change(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    addIds: MutableState<LongArray>,
    block: suspend () -> Result<Unit>,
) {
    working.value = true
    error.value = null
    scope.launch {
        val result = block()
        result.exceptionOrNull()?.let {
            error.value = when {
                it is LinkClosedException -> "Antenne nicht verbunden."
                it is LinkCommandException && it.error.code == "E_BUSY" ->
                    "Die Gruppe kann nicht mehr geändert werden. Erstelle eine neue Gruppe."
                it is LinkCommandException && it.error.code == "E_INVALID_ARG" ->
                    "Die Antenne hat die Änderung abgelehnt. Eine Gruppe braucht mindestens zwei Mitglieder."
                else -> "Die Änderung war nicht möglich."
            }
        }
        // The pending additions are cleared only on success. The working flag is reset after
        // either outcome.
        if (result.isSuccess) addIds.value = longArrayOf()
        working.value = false
    }
}

/**
 * Returns null for unknown states so callers can leave the line out. "queued" and "pending" share
 * one text, matching keyPending in the chat.
 */
internal fun keyStateText(state: String): String? = when (state) {
    "failed" -> "Schlüssel fehlgeschlagen"
    "queued", "pending" -> "Schlüssel ausstehend"
    "delivered" -> "Schlüssel zugestellt"
    else -> null
}

/**
 * Falls back to the node id when no contact matches the member's contactId. Example: nodeId 42
 * without a contact gives "Knoten 42".
 */
internal fun memberName(member: GroupMemberEntity, contacts: List<ContactEntity>): String =
    contacts.firstOrNull { it.id == member.contactId }?.displayName ?: "Knoten ${member.nodeId}"
