package ch.offgrid.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.offgrid.android.domain.LinkDetector
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk

private val BUBBLE_PAD_X = 13.dp
private val BUBBLE_PAD_Y = 9.dp

/**
 * @param label optional header shown above the bubble. Null = no header.
 * @param footnote optional line shown under the bubble, animated in and out.
 */
@Composable
fun MessageBubble(
    out: Boolean,
    status: Int,
    text: String,
    meta: String,
    topGap: Boolean = false,
    continued: Boolean = false,
    label: String? = null,
    footnote: String? = null,
    onRetry: () -> Unit = {},
    /** If set, the bubble gets a long-press action labelled [longPressLabel]. */
    onLongPress: (() -> Unit)? = null,
    longPressLabel: String = "Details",
) {
    val shape = bubbleShape(out, continued)
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Detected links, recomputed only when the text changes.
    val links = remember(text) { LinkDetector.find(text) }
    // Cache the laid-out result so a tap can be hit-tested against the real span bounds.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A tap on a link opens that link; a tap anywhere else on the body does nothing here.
    val onLinkTap: (Offset) -> Unit = { off ->
        val layout = layoutResult.value
        val index = if (layout == null) -1 else layout.getOffsetForPosition(off)
        val hit = if (layout == null) null else LinkDetector.linkAt(links, index, density) { i ->
            layout.getHorizontalPosition(i, usePrimaryDirection = true)
        }
        if (hit != null) openLink(ctx, hit)
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (topGap) 8.dp else 0.dp),
        horizontalAlignment = if (out) Alignment.End else Alignment.Start,
    ) {
        // Bubbles are capped at 78% of the row width. Both columns align to the same side, which
        // puts outbound messages on the right.
        Column(
            modifier = Modifier.fillMaxWidth(0.78f),
            // Wider gap for status 4.
            verticalArrangement = Arrangement.spacedBy(if (status == 4) 6.dp else 4.dp),
            horizontalAlignment = if (out) Alignment.End else Alignment.Start,
        ) {
            if (label != null) {
                Text(
                    label, style = TextStyle(color = Og.text2, fontSize = 12.sp, fontWeight = FontWeight(650), fontFamily = grotesk),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            // Outbound styling depends on status. Inbound bubbles always use the surface fill with
            // a 1dp border.
            val base = if (out) outBubble(Modifier, status, shape)
            else Modifier.clip(shape).background(Og.surface).border(1.dp, Og.border, shape)
            // A long-press handler takes precedence; otherwise a tap on a link opens it.
            val gesture = when {
                // A long press wins over taps. Link taps are still passed along, but only when the
                // text has links, so bubbles without links get no tap handling.
                onLongPress != null -> longPressAction(Modifier, longPressLabel, if (links.isEmpty()) null else onLinkTap, onLongPress)
                links.isNotEmpty() -> Modifier.pointerInput(onLinkTap) { detectTapGestures(onTap = onLinkTap) }
                // No links: no gesture.
                else -> Modifier
            }
            // Padding comes after the gesture modifier, so presses on the padded edge of the
            // bubble still reach the handler. Clip and background come first so the fill follows
            // the shape.
            Box(
                base.then(gesture).padding(BUBBLE_PAD_X, BUBBLE_PAD_Y),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inbound links render in the accent; out links inherit the bubble's text color.
                val linkColor = if (out) outForeground(status) else Og.accent
                val linked = text.linkedText(links, linkColor)
                val textColor = if (out) outForeground(status) else Og.text
                val fontWeight = if (out) FontWeight(500) else FontWeight(400)
                // Expose each link as a named accessibility action on the paragraph.
                val semanticsMod = if (links.isEmpty()) Modifier else Modifier.semantics(mergeDescendants = false) {
                    // Each detected link gets its own action, in link order. The action returns
                    // true to report it as handled.
                    customActions = links.map { link ->
                        CustomAccessibilityAction(linkActionLabel(link, text)) { openLink(ctx, link); true }
                    }
                }
                // Every layout pass replaces layoutResult, so taps are hit-tested against the
                // current layout after a text or width change. Until the first layout it is null
                // and taps open nothing.
                Text(
                    linked,
                    modifier = semanticsMod,
                    style = OgType.body.copy(color = textColor, fontWeight = fontWeight),
                    // Capture the laid-out Text so a tap can resolve which link was hit.
                    onTextLayout = { layoutResult.value = it },
                )
            }

            // Optional footnote under the bubble.
            AnimatedVisibility(footnote != null) {
                // AnimatedVisibility keeps this content composed while it animates out, when
                // footnote is already null. The empty fallback covers that moment.
                Text(footnote ?: "", style = OgType.meta, modifier = Modifier.padding(start = 6.dp))
            }

            // Only outbound messages get status and retry. onRetry is ignored for inbound ones.
            if (out) OutMeta(status, meta, onRetry) else Text(
                meta, style = OgType.meta, modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
