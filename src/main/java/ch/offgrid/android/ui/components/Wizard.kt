package ch.offgrid.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/**
 * "Schritt n von m" progress — rendered as `m` pills where the first `n` are accent-coloured
 * and the rest line-tone, followed by an uppercase eyebrow line and the title.
 *
 * @param current step index starting at 1, or `null` when the flow is finished (every pill
 *   accent-coloured, eyebrow "Fertig").
 */
@Composable
fun WizardProgress(
    current: Int?,
    total: Int,
    title: String,
    modifier: Modifier = Modifier,
    /**
     * Overrides the default eyebrow line. When left `null`, the usual
     * "Schritt n von m" copy is generated from [current]/[total].
     */
    label: String? = null,
) {
    // A given label wins even when the flow is finished.
    val eyebrow = label ?: if (current == null) "Fertig" else "Schritt $current von $total"
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = Og.gutterText,
                end = Og.gutterText,
                top = 4.dp,
            )
            // One focus stop announcing the whole block instead of three separate nodes.
            .clearAndSetSemantics {
                contentDescription = "$eyebrow: $title"
                heading()
                // A polite live region re-announces when the description changes, e.g. on the next
                // step.
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A total of zero or less draws no pills, while the eyebrow still says "Schritt n von
            // m".
            repeat(total) { index ->
                // `null` (flow done) turns every pill accent-coloured; otherwise pills after
                // the current step stay line-tone.
                val active = current == null || index + 1 <= current
                val pillColor by animateColorAsState(
                    targetValue = if (active) Og.accent else Og.line,
                    animationSpec = tween(220),
                    label = "wizardBar",
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(pillColor),
                )
            }
        }
        Text(
            text = eyebrow.uppercase(),
            style = OgType.section.copy(color = Og.accent),
        )
        Text(
            text = title,
            style = OgType.hero.copy(lineHeight = 1.2.em),
        )
    }
}

/**
 * Time-remaining pill — accent-coloured while there's at least a minute left, danger-coloured
 * under a minute.
 */
@Composable
fun CountdownPill(secondsLeft: Int, modifier: Modifier = Modifier) {
    // Zero and negative values also count as under a minute.
    val soon = secondsLeft < 60
    val color by animateColorAsState(
        targetValue = if (soon) Og.danger else Og.accent,
        animationSpec = tween(220),
        label = "countdown",
    )
    // For 125 seconds this gives min 2 and sec 5, read as "Noch 2:05".
    val min = secondsLeft / 60
    val sec = secondsLeft % 60
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(if (soon) Og.dangerBg else Og.accentSoft)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            // TalkBack reads this as one sentence instead of the icon plus "Noch m:ss".
            .clearAndSetSemantics {
                contentDescription = "Noch $min Minuten und $sec Sekunden gültig"
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OgIconView(
            OgIcon.Clock,
            color,
        )
        Text(
            text = "Noch %d:%02d".format(min, sec),
            style = OgType.value.copy(
                color = color,
            ),
        )
    }
}

/**
 * Animated "both phones face each other" illustration — one looping cycle (3.2s):
 * the upper arrow is highlighted in the first half, the lower arrow in the second half.
 * Static when reduced motion is enabled.
 */
@Composable
fun MutualScanIllustration(modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    // 0..2 → phase: 0..1 upper arrow active, 1..2 lower arrow active. -1 is a
    // sentinel meaning reduced motion.
    val turn = if (reducedMotion) {
        -1f
    } else {
        val transition = rememberInfiniteTransition(label = "mutualScan")
        // Reading `.value` here recomposes this function on every animation frame.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 2f,
            animationSpec = infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Restart),
            label = "turn",
        ).value
    }
    Row(
        modifier = modifier.clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneGlyph()
        Canvas(modifier = Modifier.width(76.dp).height(56.dp)) {
            // Under the -1 reduced-motion sentinel both arrows are drawn active.
            val leftActive = turn < 1f
            // Arrows switch at exactly turn == 1, and Restart jumps from 2 back to 0, so the upper
            // arrow lights again at once. Values below 0 occur only under the reduced-motion
            // sentinel.
            val rightActive = turn < 0f || turn >= 1f
            drawArrow(
                from = Offset(0f, size.height * 0.3f),
                to = Offset(size.width, size.height * 0.3f),
                color = if (leftActive) Og.accent else Og.borderMuted,
            )
            drawArrow(
                from = Offset(size.width, size.height * 0.7f),
                to = Offset(0f, size.height * 0.7f),
                color = if (rightActive) Og.accent else Og.borderMuted,
            )
        }
        PhoneGlyph()
    }
}

@Composable
private fun PhoneGlyph() {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .size(58.dp, 96.dp)
            .clip(shape)
            .background(Og.surface)
            .border(1.5.dp, Og.borderMuted, shape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Og.text),
            contentAlignment = Alignment.Center,
        ) {
            OgIconView(
                OgIcon.Qr,
                Og.bg,
                size = 26.dp,
            )
        }
    }
}

/** Draws a one-directional arrow (line + arrowhead) from [from] to [to] in this DrawScope's
 * own coordinates. */
private fun DrawScope.drawArrow(from: Offset, to: Offset, color: Color) {
    val strokePx = 2.5.dp.toPx()
    val headPx = 8.dp.toPx()
    // Only x is compared, so arrows are assumed horizontal. Equal x values count as pointing left.
    val pointingRight = to.x > from.x
    val dir = if (pointingRight) 1f else -1f
    // The line stops one stroke width short of `to`. Its round cap adds half a stroke, ending
    // where the arrowhead apex sits, so nothing extends past `to`. With 2.5dp strokes the shaft's
    // centre ends 2.5dp early.
    drawLine(
        color = color,
        start = from,
        end = Offset(to.x - dir * strokePx, to.y),
        strokeWidth = strokePx,
        cap = StrokeCap.Round,
    )
    val path = Path().apply {
        // The arms reach headPx back along x and 0.8 × headPx above and below. At 8dp that is
        // 6.4dp each side.
        moveTo(to.x - dir * headPx, to.y - headPx * 0.8f)
        // The apex is pulled back half a stroke so its round cap reaches exactly `to.x`.
        lineTo(to.x - dir * strokePx / 2, to.y)
        lineTo(to.x - dir * headPx, to.y + headPx * 0.8f)
    }
    drawPath(path, color, style = Stroke(strokePx, cap = StrokeCap.Round))
}
