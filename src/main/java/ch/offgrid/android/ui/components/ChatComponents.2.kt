package ch.offgrid.android.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk

/**
 * Shows the meta text for a given status: status 4 swaps in an error label with a retry action,
 * status 5 shows a clock, and other values show signal bars.
 */
@Composable
private fun OutMeta(status: Int, meta: String, onRetry: () -> Unit) {
    // Only status 4 counts as failed; every other value takes the normal row.
    val isFailed = status == 4

    // Cross-fade between the normal meta row and the failed state
    // (error label + retry button).
    AnimatedContent(
        targetState = isFailed,
        transitionSpec = {
            (fadeIn(tween(200))) togetherWith fadeOut(tween(120))
        },
        contentAlignment = Alignment.CenterEnd,
        label = "outMeta",
    ) { failed ->
        if (failed) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(end = 2.dp),
            ) {
                Text(meta, style = OgType.meta.copy(color = Og.danger))
                // Modifier order matters here. Clip comes before background and clickable so the
                // fill and ripple stay inside the rounded shape. Padding comes after clickable so
                // the whole padded area reacts to taps.
                Box(
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Og.surface)
                        .border(1.dp, Og.border, RoundedCornerShape(10.dp))
                        .clickable(role = Role.Button, onClick = onRetry)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Erneut senden",
                        style = TextStyle(
                            color = Og.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight(600),
                            fontFamily = grotesk,
                        ),
                    )
                }
            }
        } else {
            // Map status to signal-bar level.
            val state = when (status) {
                // Statuses 2 and 3 map to bar levels 2 and 4. Any other code, including unknown
                // ones, shows level 0.
                2 -> 2
                3 -> 4
                else -> 0
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(end = 6.dp),
            ) {
                // Status 5 puts a clock icon in front of the timestamp instead of showing bars.
                if (status == 5) {
                    // Clock icon + timestamp
                    OgIconView(OgIcon.Clock, Og.text3)
                    Text(meta, style = OgType.meta)
                } else {
                    // Timestamp + signal bars
                    Text(meta, style = OgType.meta)
                    SignalBars(state, compact = true)
                }
            }
        }
    }
}
