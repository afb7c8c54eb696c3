package ch.offgrid.android.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/** Sheet surface shape: top corners rounded, bottom flat. */
private val sheetShape =
    RoundedCornerShape(
        topStart = Radii.sheet,
        topEnd = Radii.sheet,
        bottomStart = Radii.none,
        bottomEnd = Radii.none,
    )

/**
 * Bottom sheet host: animated scrim + slide-up surface.
 * Call INSIDE a Box that anchors the sheet to the bottom.
 */
@Composable
fun BoxScope.OgSheet(
    visible: Boolean,
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back closes the sheet while it's open (tapping the scrim also closes it).
    BackHandler(enabled = visible, onBack = onClose)

    // Scrim (click-outside to close)
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
    ) {
        // Remembered here, so a fresh source is made each time the scrim enters. With indication
        // set to null, a tap on the scrim closes the sheet without a ripple.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxWidth()
                .background(Og.scrim)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClose,
                ),
        )
    }

    // Sheet (slide from bottom)
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(tween(280, easing = FastOutSlowInEasing)) { it },
        exit = slideOutVertically(tween(200)) { it },
    ) {
        // Modifier order matters. The clip comes before the background so the fill follows the
        // rounded top. The navigation-bar inset is applied before the inner padding, so the 28 dp
        // bottom padding sits above the system bar rather than under it.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(sheetShape)
                .background(Og.surface)
                .topBorder(Og.border, 1.dp, 28.dp)
                // Eat taps on the sheet body so they don't fall through to the scrim.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                // Expose the sheet as a pane titled with the sheet title.
                .semantics { paneTitle = title }
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Decorative grab handle; no drag gesture is attached, so it cannot close the sheet.
            // The 999 dp radius is clamped to half the 4 dp height, giving a pill.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Og.borderMuted),
            )
            // Marked as a heading so screen readers can jump straight to the sheet title.
            Text(
                title,
                style = OgType.pageTitle,
                modifier = Modifier.semantics { heading() },
            )
            // Caller content shares the column's 18 dp spacing with the handle and title.
            content()
        }
    }
}

/**
 * Notice shown while no model is downloaded, with an action that leads to
 * model management.
 */
@Composable
fun NoModelNotice(onManageModels: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.row))
            .border(
                BorderWidths.hairline,
                Og.border,
                RoundedCornerShape(Radii.row),
            )
            .background(Og.surfaceRaised)
            .padding(Spacing.s12),
        verticalArrangement = Arrangement.spacedBy(Spacing.s8),
    ) {
        Text(
            "Chat is hidden until you download a model below — enabling the server does nothing without one.",
            color = Og.inkSecondary,
            style = OgType.body,
        )
        // The whole row is the touch target. The clip comes before clickable so the ripple is
        // bounded by the chip corners. Padding after clickable keeps the padded area tappable.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.chip))
                .clickable(onClick = onManageModels)
                .padding(Spacing.s12),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "Download a Model",
                color = Og.inkTertiary,
                style = OgType.body,
            )
            Text("→", color = Og.inkTertiary, style = OgType.mono)
        }
    }
}
