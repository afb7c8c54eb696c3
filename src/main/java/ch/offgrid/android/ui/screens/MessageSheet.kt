/*
 * Renders the details sheet for one message, with a row of reaction buttons above the detail rows
 * when reacting is possible. Visibility follows entry, but the content is drawn from the last
 * non-null entry kept in remembered state, so passing null hides the sheet without blanking it. A
 * reaction tap hands the message and the new reaction to onReact and then calls onClose. The
 * detail rows and the radio-details check both come from MessageDetails.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.domain.MessageDetails
import ch.offgrid.android.domain.REACTIONS
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgSheet
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/**
 * Message details sheet. For incoming messages also the emoji reaction. The rows come from
 * domain.MessageDetails.
 */
@Composable
fun BoxScope.MessageSheet(
    entry: MessageEntity?,
    recipient: String?,
    onClose: () -> Unit,
    onReact: ((MessageEntity, String?) -> Unit)? = null,

) {
    // Keeps the last shown message so the sheet content stays while it closes.
    var shown by remember { mutableStateOf<MessageEntity?>(null) }
    // Only a non-null entry overwrites shown; a null entry leaves the previous message in place
    // instead of resetting it.
    if (entry != null) shown = entry
    val current = shown
    // Reacting needs all four conditions: a callback, a message, direction "in" and a non-null
    // ctr. If any one fails, the reaction row is hidden and the title falls back to "Details".
    val canReact = onReact != null && current != null && current.direction == "in" && current.ctr != null

    OgSheet(visible = entry != null, title = if (canReact) "Nachricht" else "Details", onClose = onClose) {
        // Reached only while no message has ever been shown, because nothing sets shown back to
        // null.
        if (current == null) return@OgSheet

        if (canReact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                REACTIONS.forEach { emoji ->
                    val active = current.peerReaction == emoji
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (active) Og.accentSoft else Og.surface2)
                            .clickable(
                                role = Role.Button,
                                onClickLabel = if (active) "Reaktion entfernen" else "Reagieren",
                            ) {
                                // Tapping the emoji that already equals peerReaction passes null,
                                // which removes the reaction; tapping any other emoji passes that
                                // emoji and replaces the reaction.
                                onReact?.invoke(current, if (active) null else emoji)
                                onClose()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(emoji, fontSize = 22.sp)
                    }
                }
            }
        }

        // Each row is a label/value pair, destructured in the loop below.
        val rows = MessageDetails.rows(current, recipient)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Og.rCard))
                .border(1.dp, Og.border, RoundedCornerShape(Og.rCard)),
        ) {
            // Only the final row gets last = true; with four rows, only index 3 does.
            rows.forEachIndexed { index, (label, value) ->
                InfoRow(label, value, last = index == rows.lastIndex)
            }
        }

        // The hint appears only for outgoing messages that have no radio details.
        if (!MessageDetails.hasRadioDetails(current) && current.direction == "out") {
            Text(
                "Hops, Wiederholungen und Laufzeit meldet die Antenne mit der Zustellung. " +
                    "Ältere Firmware meldet sie nicht.",
                style = OgType.meta,
            )
        }

        // Closing here goes through the same onClose as the sheet's own close action.
        OgButton("Schliessen", onClick = onClose, variant = ButtonVariant.Secondary)
    }
}
