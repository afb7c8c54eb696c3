/*
 * Renders a group's member list: a fixed first row, then one row per member with its name, an
 * optional key delivery status, and action buttons. Resending a key calls the messaging layer
 * directly. Removal goes through change together with the shared working, error and addIds states.
 * While working is true, every remove button is disabled.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.MessageDetails
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.theme.OgType

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.GroupMembersListContent(
    group: GroupEntity,
    members: List<GroupMemberEntity>,
    app: AppContainer,
    groupId: Long,
    canChange: Boolean,
    error: MutableState<String?>,
    scope: CoroutineScope,
    addIds: MutableState<LongArray>,
    contacts: State<List<ContactEntity>>,
    antenna: State<AntennaState>,
    working: MutableState<Boolean>,
) {
    // The fixed first row gets the Besitzer label only when group.owner is true.
    InfoRow(
        "Ich",
        if (group.owner) "Besitzer" else null,
        members.isEmpty(),
    )
    for ((index, m) in members.withIndex()) {
        // Key delivery text is built only for the owner, so for anyone else keyState is null and
        // the status line below is skipped.
        val keyState = if (group.owner) keyStateText(m.keyState) else null
        Column {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A viewer who is not the owner sees Besitzer after the member whose member
                    // value is 0. An owner sees that label on the first row instead.
                    Text(
                        text =
                            memberName(m, contacts.value) +
                                if (!group.owner && m.member == 0) " · Besitzer" else "",
                        maxLines = 1,
                        style = OgType.bodyStrong,
                    )
                    if (keyState != null) {
                        // The sync reason is only shown when the key delivery failed
                        val reason = MessageDetails.reason(m.syncReason)?.takeIf { m.keyState == "failed" }
                        // listOfNotNull drops a null reason, so a non-failed state shows alone
                        // with no trailing separator.
                        Text(
                            text = listOfNotNull(keyState, reason).joinToString(" · "),
                            style = OgType.help,
                        )
                    }
                }
                // The resend button depends only on keyState being failed, not on ownership. It
                // stays disabled until antenna.value.ready is true.
                if (m.keyState == "failed") {
                    TextButton(
                        onClick = { resendKey(app, groupId, m) },
                        enabled = antenna.value.ready,
                    ) {
                        Text("Erneut senden")
                    }
                }
                if (canChange) {
                    // The GroupMemberRemoval is created and invoked inside the block handed to
                    // change, so the removal for this member m runs only when change calls that
                    // block.
                    TextButton(
                        onClick = {
                            change(
                                scope,
                                working,
                                error,
                                addIds,
                            ) { GroupMemberRemoval(app, groupId, m)() }
                        },
                        enabled = !working.value,
                    ) {
                        Text("Entfernen")
                    }
                }
            }
            // Dividers go only between member rows, never after the last one.
            if (index != members.lastIndex) {
                CardDivider()
            }
        }
    }
}

/**
 * Passes the group id and the member's member number to app.messaging.resendKey and ignores any
 * result, so nothing here reports success or failure to the UI.
 */
private fun resendKey(
    app: AppContainer,
    groupId: Long,
    member: GroupMemberEntity,
) {
    app.messaging.resendKey(groupId, member.member)
}
