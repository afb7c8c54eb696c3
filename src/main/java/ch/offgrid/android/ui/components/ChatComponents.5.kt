package ch.offgrid.android.ui.components

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ch.offgrid.android.domain.LinkDetector

/* Bubble content padding; needed again to map taps back to text positions. */
private val BUBBLE_PAD_X = 13.dp
private val BUBBLE_PAD_Y = 10.dp

private fun currentTextLayout(layoutState: MutableState<TextLayoutResult?>): TextLayoutResult? = layoutState.value

/**
 * Resolves a tap at [offset] (relative to the bubble, including its padding)
 * against [links] and opens the link if it landed on one. A tap on plain text
 * is a no-op.
 *
 * The character under the tap must lie inside a link, and the tap must fall
 * within that character's bounding box, inflated by a small slop so short
 * links are easier to hit.
 */
private fun handleBubbleTap(
    density: Density,
    text: String,
    links: List<LinkDetector.Link>,
    context: Context,
    layoutState: MutableState<TextLayoutResult?>,
    offset: Offset,
) {
    val layout = currentTextLayout(layoutState) ?: return
    val pad =
        Offset(
            x = with(density) { BUBBLE_PAD_X.toPx() },
            y = with(density) { BUBBLE_PAD_Y.toPx() },
        )
    val local = offset - pad
    // A tap in the padding would otherwise snap to the nearest character and could open a link.
    if (local.x < 0f || local.y < 0f || local.x > layout.size.width || local.y > layout.size.height) {
        return
    }
    val charIndex = layout.getOffsetForPosition(local)
    val slop = with(density) { 6.dp.toPx() }
    // The offset can equal text.length after the last character, so it is clamped to a real
    // character.
    val box =
        layout
            .getBoundingBox(charIndex.coerceAtMost(text.length - 1))
            .inflate(slop)
    val tapped =
        links.firstOrNull { link ->
            if (charIndex < link.start || charIndex >= link.end) return@firstOrNull false
            // This rejects taps far past a line's end that still snap onto a link character.
            box.contains(local)
        }
    if (tapped != null) {
        openLink(context, tapped.url)
    }
}

/**
 * Opens the URL of a clicked [link] and reports the click as handled.
 */
private fun handleLinkClick(
    context: Context,
    link: LinkDetector.Link,
): Boolean {
    openLink(context, link.url)
    return true
}

/**
 * Animated compass angle following [bearing], always rotating along the
 * shortest path. A null bearing keeps the current angle.
 */
@Composable
fun rememberBearingAngle(bearing: Double?): State<Float> {
    // Tracks the unwrapped angle so the shortest-path unwrap below works even
    // across the 0/360 boundary. Key only on `bearing`.
    val animatable = remember { Animatable((bearing ?: 0.0).toFloat()) }
    LaunchedEffect(bearing) {
        bearing ?: return@LaunchedEffect
        val target = bearing.toFloat()
        // Unwrap the shortest signed path from the animatable's current (unwrapped)
        // value to `target`: fold the raw difference into [-180, 180] and animate
        // by that delta.
        val current = animatable.value
        // Kotlin's % keeps the dividend's sign, so adding 540 keeps the operand positive before
        // folding into [-180, 180). Example: current 350, target 10 gives -340, then 200, then 20,
        // so it animates to 370.
        val diff = ((target - current) % 360f + 540f) % 360f - 180f
        animatable.animateTo(
            current + diff,
            tween(450, easing = FastOutSlowInEasing),
        )
    }
    // The value is left unwrapped and may run past 360 or below 0, which a rotation shows the
    // same.
    return animatable.asState()
}
