package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.ui.components.MessageBubble

class GroupChatMessage(
    private val app: AppContainer,
    private val antenna: State<AntennaState>,
    private val detailsFor: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(row: MessageRow.Msg) {
        val m = row.message
        // A bubble counts as mine only when direction is "out". The sender name shows only when
        // the row asks for it. A long press writes this message id into detailsFor.
        MessageBubble(
            out = m.direction == "out",
            status = m.status,
            text = m.text,
            meta = metaFor(m, antenna.value.ready),
            topGap = row.groupStart,
            continued = row.continued,
            label = if (row.showSender) m.senderName else null,
            onRetry = remember(app, m) { { app.messaging.retry(m.id) } },
            onLongPress = remember(m) { { detailsFor.value = m.id } },
        )
    }
}
