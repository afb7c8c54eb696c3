/*
 * Draws the chat screen's building blocks in Jetpack Compose: day separators, text and location
 * message bubbles, the input bar, a bottom sheet host, a no-model notice and a QR card. Outgoing
 * bubbles share one status path: an Int message status drives the bubble fill, a dashed or danger
 * border, the text colour and the meta row, all animated so that a status change cross-fades
 * instead of jumping. Text bubbles find links once per text, store the last text layout in state
 * and hit-test taps against it, removing the bubble padding first. Long-press and link actions are
 * also offered as accessibility actions.
 */
package ch.offgrid.android.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ch.offgrid.android.data.MessageStatus
import ch.offgrid.android.domain.LinkDetector
import ch.offgrid.android.ui.theme.BorderWidths
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.Radii
import ch.offgrid.android.ui.theme.Spacing
import ch.offgrid.android.ui.theme.grotesk
import ch.offgrid.android.ui.theme.mono
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Bubble / sheet shapes. */
private val inShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
/**
 * Outgoing bubbles have their small corner at bottom-end; the inbound shape above has it at
 * bottom-start, so each tail points toward its sender's side.
 */
private val outShape = RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp)
/**
 * A continued outgoing bubble also narrows its top-end corner to 6dp, so consecutive outgoing
 * bubbles read as one group.
 */
private val outShapeContinued = RoundedCornerShape(20.dp, 6.dp, 6.dp, 20.dp)
/**
 * Inbound bubbles ignore the continued flag and always use the inbound shape; only outgoing
 * bubbles switch between the plain and continued shapes.
 */
private fun bubbleShape(out: Boolean, continued: Boolean): RoundedCornerShape =
    if (!out) inShape else if (continued) outShapeContinued else outShape

/**
 * Centred date label with a hairline on each side, merged into one node and marked as a heading so
 * screen readers announce the label once as a section heading.
 */
@Composable
fun DayDivider(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 10.dp)
            .semantics(mergeDescendants = true) { heading() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both lines get weight 1f, so they split the space the label leaves free and the label
        // stays centred whatever its length.
        HorizontalDivider(Modifier.weight(1f), thickness = 1.dp, color = Og.line)
        Text(label, style = OgType.section)
        HorizontalDivider(Modifier.weight(1f), thickness = 1.dp, color = Og.line)
    }
}

/** Size of the QR code. */
private val QR_SIZE = 225.dp

/**
 * Meta row under an outgoing bubble: the timestamp with either a clock (waiting), signal bars
 * (other non-failed states) or, on failure, the meta text in the danger colour plus a retry button
 * that calls onRetry.
 */
@Composable
private fun OutMeta(status: Int, meta: String, onRetry: () -> Unit) {
    // The animation is keyed on this Boolean and not on the status itself, so only a change into
    // or out of the failed state cross-fades; moving from sent to delivered just redraws the bars.
    val isFailed = status == MessageStatus.FAILED

    // Cross-fade between the normal meta row and the failed state
    // (error label + retry button).
    AnimatedContent(
        targetState = isFailed,
        transitionSpec = {
            fadeIn(tween(200)) togetherWith fadeOut(tween(120))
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
                // The retry target is at least 32dp tall and is marked with the button role, so
                // accessibility services announce it as a button.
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
            val barLevel = when (status) {
                // SENT shows 2 bars and DELIVERED shows 4; every other non-failed status falls
                // back to 0 bars.
                MessageStatus.SENT -> 2
                MessageStatus.DELIVERED -> 4
                else -> 0
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(end = 6.dp),
            ) {
                // The waiting state shows a clock before the timestamp in place of bars, so a
                // barLevel of 0 is only drawn for statuses other than waiting.
                if (status == MessageStatus.WAITING) {
                    // Clock icon + timestamp
                    OgIconView(OgIcon.Clock, Og.text3)
                    Text(meta, style = OgType.meta)
                } else {
                    // Timestamp + signal bars
                    Text(meta, style = OgType.meta)
                    SignalBars(barLevel, compact = true)
                }
            }
        }
    }
}

// Outgoing bubble: filled when sent, dashed border while queued, danger border for status 4.
@Composable
private fun Modifier.outBubble(status: Int, shape: Shape): Modifier {
    // Builds the outgoing bubble's look from three alpha animations that are each 1 or 0: fill for
    // a settled message, a dashed accent outline while queued, and a danger outline when failed.
    // Both borders are always drawn and an alpha of 0 hides them, so a change such as queued to
    // sent fades the dash 1 to 0 while the fill goes 0 to 1 over the same 250 ms.
    val failed = status == MessageStatus.FAILED
    // Fill is 1 only when the status is neither queued nor failed, so queued and failed bubbles
    // are see-through and only their outline shows.
    val fill by animateFloatAsState(
        if (!isQueued(status) && !failed) 1f else 0f,
        tween(250),
        label = "fill",
    )
    val dashed by animateFloatAsState(
        if (isQueued(status)) 1f else 0f,
        tween(250),
        label = "dashed",
    )
    val danger by animateFloatAsState(
        if (failed) 1f else 0f,
        tween(250),
        label = "danger",
    )
    // Clipping comes first so the background fill keeps the bubble's rounded corners; the two
    // borders then stack on top along the same shape.
    return this
        .clip(shape)
        .background(Og.accent.copy(alpha = fill))
        .dashedBorder(Og.accent.copy(alpha = dashed), 1.5.dp, shape)
        .border(1.5.dp, Og.danger.copy(alpha = danger), shape)
}

/**
 * Text colour for outgoing content, using the same rule as the fill: onAccent on a filled bubble,
 * the normal text colour on a queued or failed one, so text stays readable while the fill fades.
 */
@Composable
private fun outForeground(status: Int): Color =
    animateColorAsState(
        if (!isQueued(status) && status != MessageStatus.FAILED) Og.onAccent else Og.text,
        tween(250),
        label = "fg",
    ).value

// ---------- Wrappers ----------

@Composable
private fun Modifier.longPressAction(
    label: String,
    onTap: ((Offset) -> Unit)? = null,
    action: () -> Unit,
): Modifier {
    // Adds a long-press that gives haptic feedback and runs action, with an optional tap handler,
    // and mirrors the long-press as an accessibility long-click with the given label.
    val haptics = LocalHapticFeedback.current
    return this
        .pointerInput(action, onTap) {
            detectTapGestures(
                onLongPress = {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    action()
                },
                onTap = onTap,
            )
        }
        .semantics {
            // The accessibility path skips the haptic call and returns true to report the action
            // as handled.
            onLongClick(label = label) {
                action()
                true
            }
        }
}

/**
 * Underlines and colours each link span over the whole text; link.start and link.end index into
 * text, with end exclusive, as addStyle expects.
 */
private fun linkedText(
    text: String,
    links: List<LinkDetector.Link>,
    color: Color,
): AnnotatedString = buildAnnotatedString {
    append(text)
    links.forEach { link ->
        addStyle(
            SpanStyle(color = color, textDecoration = TextDecoration.Underline),
            link.start,
            link.end,
        )
    }
}

/**
 * Opens url in any app that handles ACTION_VIEW, or shows a short toast when no such app exists.
 */
private fun openLink(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity; only
        // ActivityNotFoundException is caught here.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Builds the spoken name of a link's accessibility action from the linked substring: email links
 * get the write-email wording, every other kind gets the open-link wording.
 */
private fun linkActionLabel(link: LinkDetector.Link, text: String): String {
    val target = text.substring(link.start, link.end)
    return if (link.kind == LinkDetector.Kind.EMAIL) "E-Mail schreiben: $target" else "Link öffnen: $target"
}

/* Bubble content padding; needed again to map taps back to text positions. */
private val BUBBLE_PAD_X = 13.dp
/**
 * The padding is applied inside the bubble Box after the gesture modifier, so tap offsets include
 * it; handleBubbleTap subtracts these same values to reach text coordinates.
 */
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
    /** The emoji reaction on this message, shown under the bubble; null = none. */
    reaction: String? = null,
) {
    // A text message bubble, up to 78% of the width and aligned to the sender's side, with an
    // optional header, reaction, footnote and meta row. Links are detected once per text, the
    // Text's latest layout is saved in layoutResult, and taps go through handleBubbleTap, which
    // reads that layout to find the link hit.
    val shape = bubbleShape(out, continued)
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Detected links, recomputed only when the text changes.
    val links = remember(text) { LinkDetector.find(text) }
    // Cache the laid-out result so a tap can be hit-tested against the real span bounds.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A tap on a link opens that link; a tap anywhere else on the body does nothing here.
    val onLinkTap: (Offset) -> Unit = { off -> handleBubbleTap(density, text, links, ctx, layoutResult, off) }
    // The outer column fills the row so the inner column can align to the end for outgoing
    // messages and to the start for inbound ones.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (topGap) 8.dp else 0.dp),
        horizontalAlignment = if (out) Alignment.End else Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(0.78f),
            // Wider gap for status 4.
            verticalArrangement = Arrangement.spacedBy(if (status == MessageStatus.FAILED) 6.dp else 4.dp),
            horizontalAlignment = if (out) Alignment.End else Alignment.Start,
        ) {
            if (label != null) {
                Text(
                    label, style = TextStyle(color = Og.text2, fontSize = 12.sp, fontWeight = FontWeight(650), fontFamily = grotesk),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            // Inbound bubbles get a fixed surface with a 1dp border; outgoing ones get the
            // status-driven look from outBubble.
            val base = if (out) Modifier.outBubble(status, shape)
            else Modifier.clip(shape).background(Og.surface).border(1.dp, Og.border, shape)
            // A long-press handler takes precedence; otherwise a tap on a link opens it.
            val gesture = when {
                // With a long-press handler, link taps are still passed through when links exist,
                // so one detector handles both gestures; with no links the tap handler is null and
                // a tap does nothing.
                onLongPress != null -> Modifier.longPressAction(longPressLabel, if (links.isEmpty()) null else onLinkTap, onLongPress)
                // Without a long-press, the tap detector is added only when there is at least one
                // link to hit.
                links.isNotEmpty() -> Modifier.pointerInput(onLinkTap) { detectTapGestures(onTap = onLinkTap) }
                // No links: no gesture.
                else -> Modifier
            }
            Box(
                base.then(gesture).padding(BUBBLE_PAD_X, BUBBLE_PAD_Y),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inbound links render in the accent; out links inherit the bubble's text color.
                val linkColor = if (out) outForeground(status) else Og.accent
                // Links on an outgoing bubble use outForeground, because accent-coloured links
                // would not show on the accent fill.
                val linked = linkedText(text, links, linkColor)
                val textColor = if (out) outForeground(status) else Og.text
                val fontWeight = if (out) FontWeight(500) else FontWeight(400)
                // Expose each link as a named accessibility action on the paragraph.
                val semanticsMod = if (links.isEmpty()) Modifier else Modifier.semantics(mergeDescendants = false) {
                    // Each link becomes its own custom action so a screen reader user can open it
                    // without a precise tap; each returns true through handleLinkClick.
                    customActions = links.map { link ->
                        CustomAccessibilityAction(linkActionLabel(link, text)) { handleLinkClick(ctx, link) }
                    }
                }
                Text(
                    linked,
                    modifier = semanticsMod,
                    style = OgType.body.copy(color = textColor, fontWeight = fontWeight),
                    // Capture the laid-out Text so a tap can resolve which link was hit.
                    onTextLayout = { layoutResult.value = it },
                )
            }

            // The reaction appears and disappears animated; MessageBubbleReaction gets the value
            // as is, which may be null.
            AnimatedVisibility(reaction != null) { MessageBubbleReaction(reaction) }

            // Optional footnote under the bubble.
            AnimatedVisibility(footnote != null) {
                // The empty string fallback keeps the Text valid while the exit animation still
                // runs after footnote has turned null.
                Text(footnote ?: "", style = OgType.meta, modifier = Modifier.padding(start = 6.dp))
            }

            // Only outgoing bubbles show delivery state and retry; inbound ones show the meta text
            // alone, indented 6dp.
            if (out) OutMeta(status, meta, onRetry) else Text(
                meta, style = OgType.meta, modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}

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
    // Nothing has been laid out before the first onTextLayout call, so a tap then is dropped.
    val layout = currentTextLayout(layoutState) ?: return
    val pad =
        Offset(
            x = with(density) { BUBBLE_PAD_X.toPx() },
            y = with(density) { BUBBLE_PAD_Y.toPx() },
        )
    // Worked example: at density 2 the padding is 26px by 18px, so a tap at (40, 30) in the bubble
    // becomes (14, 12) in text coordinates.
    val local = offset - pad
    // Taps on the padding or past the laid-out text are ignored before any character lookup.
    if (local.x < 0f || local.y < 0f || local.x > layout.size.width || local.y > layout.size.height) {
        return
    }
    // getOffsetForPosition returns the nearest character even for a point in empty space on a
    // line, which is why the bounding-box check below is still needed.
    val charIndex = layout.getOffsetForPosition(local)
    val slop = with(density) { 6.dp.toPx() }
    // The index is capped at the last character because the nearest offset can be one past the end
    // when the tap is after the final character.
    val box =
        layout
            .getBoundingBox(charIndex.coerceAtMost(text.length - 1))
            .inflate(slop)
    // A link matches only if the character lies in [start, end) and the tap falls inside that
    // character's box widened by 6dp on every side; when several links match, the first in list
    // order wins.
    val tapped =
        links.firstOrNull { link ->
            if (charIndex < link.start || charIndex >= link.end) return@firstOrNull false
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
    // Always returns true so the accessibility framework treats the custom action as performed,
    // whatever happened to the launch.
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
    // Keyed only on bearing: each new value cancels any running turn and starts a new one from
    // wherever the arrow is at that moment.
    LaunchedEffect(bearing) {
        // A null bearing keeps the current angle, and the remember above starts a missing first
        // bearing at 0 degrees.
        bearing ?: return@LaunchedEffect
        val target = bearing.toFloat()
        // Unwrap the shortest signed path from the animatable's current (unwrapped)
        // value to `target`: fold the raw difference into [-180, 180] and animate
        // by that delta.
        val current = animatable.value
        // Kotlin's % keeps the sign of the dividend, so adding 540 moves the remainder into
        // positive range before folding. Example: current 350, target 10 gives -340, then 200,
        // then 20, so the arrow turns 20 degrees to 370 instead of 340 degrees backward; current
        // 10, target 350 gives -20.
        val diff = ((target - current) % 360f + 540f) % 360f - 180f
        // The animated value is never wrapped back into 0..360 and may grow past a full turn;
        // rotate handles any angle, and the next diff is worked out from the unwrapped value.
        animatable.animateTo(
            current + diff,
            tween(450, easing = FastOutSlowInEasing),
        )
    }
    return animatable.asState()
}

/**
 * Standort-Bubble mit Titel, Koordinaten und Genauigkeit; eingehend zusätzlich
 * mit Richtungspfeil und „Anzeigen"-Button.
 */
@Composable
fun LocationBubble(
    outgoing: Boolean,
    status: Int,
    title: String,
    coordinate: String,
    accuracy: String?,
    meta: String,
    headline: String?,
    subline: String?,
    bearing: Double?,
    onOpen: () -> Unit,
    onRetry: () -> Unit,
    topSpacing: Boolean = false,
    continued: Boolean = false,
) {
    // Location bubble. Outgoing, the whole bubble is the open action and shows the coordinate with
    // accuracy on a second line. Inbound, it shows an optional bearing arrow with headline, the
    // coordinate with accuracy after a dot, and a separate open button.
    val colors = Og
    val shape = bubbleShape(outgoing, continued)
    val bubbleMod =
        if (outgoing) {
            // Only outgoing bubbles make the whole surface clickable; inbound ones instead give
            // the open action to the full-width button further down.
            Modifier.outBubble(status, shape)
                .clickable(onClickLabel = "Anzeigen", role = Role.Button, onClick = onOpen)
        } else {
            Modifier
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.border, shape)
        }
    val fg = if (outgoing) outForeground(status) else colors.text
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (topSpacing) 8.dp else 0.dp),
        horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(if (status == MessageStatus.FAILED) 6.dp else 4.dp),
    ) {
        Column(
            modifier = Modifier.width(if (outgoing) 250.dp else 260.dp).then(bubbleMod).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (outgoing) 6.dp else 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OgIconView(OgIcon.Pin, if (outgoing) fg else colors.accent, size = 18.dp, stroke = 2.2f)
                Text(title, style = TextStyle(color = fg, fontSize = 15.sp, fontWeight = FontWeight(700), fontFamily = grotesk))
            }
            if (outgoing) {
                Text("$coordinate${accuracy?.let { "\nGenauigkeit $it" } ?: ""}", style = TextStyle(color = fg, fontSize = 12.sp, fontFamily = mono, lineHeight = 18.sp))
            } else {
                if (headline != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The arrow is only composed when there is a headline, so the bearing
                        // animation state exists only while this row is shown.
                        val angle by rememberBearingAngle(bearing)
                        Box(Modifier.size(44.dp).border(1.dp, colors.border, CircleShape), contentAlignment = Alignment.Center) {
                            Icon(DirectionArrow, null, Modifier.size(26.dp).rotate(angle), tint = colors.accent)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(headline, style = TextStyle(color = colors.text, fontSize = 24.sp, fontWeight = FontWeight(750), fontFamily = grotesk, letterSpacing = (-0.02).em, lineHeight = 1.10.em))
                            if (subline != null) Text(subline, style = TextStyle(color = colors.text2, fontSize = 14.sp, fontFamily = grotesk))
                        }
                    }
                }
                // Accuracy is optional; when null, only the coordinate is shown, with no
                // separator.
                Text("$coordinate${accuracy?.let { " · $it" } ?: ""}", style = TextStyle(color = colors.text3, fontSize = 12.sp, fontFamily = mono, lineHeight = 1.50.em))
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp)).background(colors.line).clickable(role = Role.Button, onClick = onOpen),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Anzeigen", style = TextStyle(color = colors.text, fontSize = 14.sp, fontWeight = FontWeight(650), fontFamily = grotesk))
                }
            }
        }
        // The outer column's gap widens to 6dp for a failed message, matching the text bubble's
        // spacing.
        if (outgoing) OutMeta(status, meta, onRetry) else Text(meta, style = OgType.meta, modifier = Modifier.padding(start = 6.dp))
    }
}

/**
 * Eingabeleiste des Chats: optionaler Standort-Button, Textfeld mit Zeichenzaehler
 * darunter und Senden-Button.
 */
@Composable
fun Composer(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    label: String,
    sendLabel: String,
    charCount: Int,
    charLimit: Int,
    onSend: () -> Unit,
    onLocate: (() -> Unit)?,
    messageCount: Int = 1,
    maxMessages: Int = 1,
) {
    // Input bar with an optional location button, a text field with a counter below it and a send
    // button. Limits work in two ways: with one allowed message the character count decides, for
    // example 161 of 160 is over; with more allowed messages only the message count is checked, so
    // 3 of 3 passes and 4 of 3 is over.
    val over = messageCount > maxMessages || (maxMessages == 1 && charCount > charLimit)
    // Blank text cannot be sent but does not dim the button; only an over-limit state fades it to
    // 0.4 alpha.
    val canSend = text.isNotBlank() && !over
    val sendAlpha by animateFloatAsState(
        targetValue = if (over) 0.4f else 1f, animationSpec = tween(150), label = "sendAlpha",
    )
    val counterColor by animateColorAsState(
        targetValue = if (over) Og.danger else Og.text3,
        animationSpec = tween(150), label = "counter",
    )

    // Der Zaehler sitzt unter dem Feld. Pin und Senden-Button bekommen unten die
    // gemessene Zaehlerhoehe plus 5 dp Abstand, damit sie an der Unterkante des
    // Feldes stehen.
    val density = LocalDensity.current
    // Starts with a 16dp guess for the counter height and is replaced by the measured height on
    // the counter's first layout.
    val labelHeightPx = remember { mutableIntStateOf(with(density) { 16.dp.roundToPx() }) }
    val labelToInput = 5.dp
    // The 5dp here must equal the column's spacedBy gap. Example: a measured 18dp counter gives
    // the buttons 23dp of bottom padding, so their lower edge sits level with the field's.
    val inputBlockHeight = with(density) { labelHeightPx.intValue.toDp() } + labelToInput

    Column(modifier = Modifier.fillMaxWidth().background(Og.bar)) {
        HorizontalDivider(thickness = 1.dp, color = Og.line)
        // Aligning the row to the bottom keeps both buttons level with the field as it grows up to
        // four lines.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 22.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(if (onLocate != null) 8.dp else 10.dp),
        ) {
            if (onLocate != null) {
                // Optionaler Standort-Button links neben dem Eingabefeld.
                Box(
                    modifier = Modifier.padding(bottom = inputBlockHeight)
                        .size(48.dp).clip(RoundedCornerShape(16.dp))
                        .background(Og.surface)
                        .border(1.dp, Og.border, RoundedCornerShape(16.dp))
                        .clickable(role = Role.Button, onClick = onLocate)
                        .semantics { contentDescription = "Standort senden" },
                    contentAlignment = Alignment.Center,
                ) { OgIconView(OgIcon.Pin, Og.text) }
            }
            // Hoechstens 4 Zeilen; darueber scrollt der Text innerhalb des Feldes.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Sending from the keyboard goes through the same canSend check as the button, so
                // blank or over-limit text is never sent by the IME action.
                BasicTextField(
                    value = text, onValueChange = onTextChange,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
                    textStyle = TextStyle(color = Og.text, fontSize = 16.sp, fontFamily = grotesk),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                    maxLines = 4, cursorBrush = SolidColor(Og.accent),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .clip(RoundedCornerShape(16.dp)).background(Og.surface)
                                .border(1.dp, Og.border, RoundedCornerShape(16.dp))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is drawn first and inner() after it, so the cursor
                            // and typed text draw over it; it only shows while the text is empty.
                            if (text.isEmpty()) Text(placeholder, maxLines = 1,
                                style = TextStyle(color = Og.placeholder, fontSize = 16.sp, fontFamily = grotesk))
                            inner()
                        }
                    },
                )
                // Over the message limit takes priority over the split notice, which takes
                // priority over the plain character count shown for a single message.
                val counterText = when {
                    messageCount > maxMessages -> "Zu lang: höchstens $maxMessages Funksprüche"
                    messageCount > 1 -> "Wird als $messageCount Funksprüche gesendet"
                    else -> "$charCount / $charLimit Zeichen pro Funkspruch"
                }
                // Each size change of the counter, for example when its text wraps to a second
                // line, updates the measured height and so the padding under both buttons.
                Text(counterText, modifier = Modifier.padding(start = 4.dp)
                    .onSizeChanged { labelHeightPx.intValue = it.height },
                    style = OgType.meta.copy(color = counterColor))
            }
            // The button stays clickable-disabled while canSend is false, so taps on it do nothing
            // even when it is drawn at full alpha with blank text.
            Box(
                modifier = Modifier.padding(bottom = inputBlockHeight).size(48.dp).alpha(sendAlpha)
                    .clip(RoundedCornerShape(16.dp)).background(Og.accent)
                    .clickable(enabled = canSend, role = Role.Button, onClick = onSend)
                    .semantics { contentDescription = sendLabel },
                contentAlignment = Alignment.Center,
            ) { OgIconView(OgIcon.Send, Og.onAccent) }
        }
    }
}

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
        // With indication null, the scrim closes the sheet on tap without a ripple.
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
        // The sheet is declared after the scrim, so inside the same Box it draws above it and
        // catches touches first.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(sheetShape)
                .background(Og.surface)
                .topBorder(Og.border, 1.dp, Radii.sheet)
                // Eat taps on the sheet body so they don't fall through to the scrim.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                // Expose the sheet as a pane titled with the sheet title.
                .semantics { paneTitle = title }
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // A small drag-handle bar centred at the top of the sheet, decorative only.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Og.borderMuted),
            )
            // The title is marked as a heading, separately from the paneTitle set on the sheet
            // surface.
            Text(
                title,
                style = OgType.pageTitle,
                modifier = Modifier.semantics { heading() },
            )
            // The caller's content runs in this column and gets its 18dp vertical spacing.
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
    // A bordered card with an explanatory text and a full-row clickable link that calls
    // onManageModels.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.row))
            .border(
                BorderWidths.hairline,
                Og.border,
                RoundedCornerShape(Radii.row),
            )
            .background(Og.surface)
            .padding(Spacing.s12),
        verticalArrangement = Arrangement.spacedBy(Spacing.s8),
    ) {
        Text(
            "Chat is hidden until you download a model below — enabling the server does nothing without one.",
            color = Og.text2,
            style = OgType.body,
        )
        // The row is clipped before it is made clickable, so the press ripple follows the chip's
        // rounded corners.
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
                color = Og.text3,
                style = OgType.body,
            )
            Text("→", color = Og.text3, style = OgType.mono)
        }
    }
}

/** Dashed outline along [shape], drawn over the content, e.g. for a queued bubble. */
internal fun Modifier.dashedBorder(color: Color, width: Dp, shape: Shape): Modifier = drawWithContent {
    // Drawing the content first places the dashes above the background fill.
    drawContent()
    // The outline comes from the shape itself, so the dashes follow the rounded corners of
    // whichever bubble shape is passed.
    val path = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithContent)) }
    // Dashes are 6dp long with 4dp gaps, converted to pixels at the current density.
    drawPath(path, color, style = Stroke(width.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))))
}

/**
 * Draws a stroke along the top edge only, following both rounded top corners, so the sheet has no
 * border on its sides or bottom.
 */
private fun Modifier.topBorder(color: Color, width: Dp, cornerRadius: Dp): Modifier = drawWithContent {
    drawContent()
    // Stroke along the top edge that follows the rounded corners.
    val strokePx = width.toPx()
    val r = cornerRadius.toPx()
    val path = Path().apply {
        // Every coordinate is inset by half the stroke width, so the stroke, which is centred on
        // the path, stays within the clipped bounds.
        moveTo(strokePx / 2, r)
        // The left corner arc runs from 180 to 270 degrees, from the left side up onto the top
        // edge.
        arcTo(androidx.compose.ui.geometry.Rect(strokePx / 2, strokePx / 2, 2 * r - strokePx / 2, 2 * r - strokePx / 2), 180f, 90f, false)
        lineTo(size.width - r, strokePx / 2)
        // The right corner arc runs from 270 to 360 degrees, down from the top edge onto the right
        // side.
        arcTo(androidx.compose.ui.geometry.Rect(size.width - 2 * r + strokePx / 2, strokePx / 2, size.width - strokePx / 2, 2 * r - strokePx / 2), 270f, 90f, false)
    }
    drawPath(path, color, style = Stroke(strokePx))
}

/**
 * Shows payload as a QR code in a padded rounded card, with a fade whenever the payload changes; a
 * null payload leaves the card with no code drawn.
 */
@Composable
fun QrCard(payload: String?, modifier: Modifier = Modifier) {
    // Encoding runs only when the payload changes, not on every recomposition.
    val matrix: BitMatrix? = remember(payload) {
        payload?.let {
            // With a requested size of 0 and a margin of 0, QRCodeWriter returns the bare module
            // grid, so the matrix width is the module count per side.
            QRCodeWriter().encode(
                it, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
            )
        }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(Og.rQr))
            .background(Og.text)
            .padding(22.dp)
            // Described as an image for accessibility services.
            .semantics(mergeDescendants = false) {
                // The whole card is exposed as one image with a fixed description, so the modules
                // themselves are not read out.
                contentDescription = "QR-Code mit deinem Schlüssel"
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        Crossfade(targetState = matrix, animationSpec = tween(250), label = "qr") { m ->
            if (m != null) {
                val w = m.width
                val cell = 5
                // Each module gets 5dp, so a 25-module code gives a 125dp canvas.
                val canvasDp = w * cell
                Canvas(Modifier.size(canvasDp.dp)) {
                    // Cell size is recomputed in pixels from the canvas, so modules scale with
                    // density and stay square.
                    val cellPx = size.width / w
                    // The matrix is square, so width serves for both loops; only set modules are
                    // painted, and unset ones let the card background show through.
                    for (y in 0 until w) for (x in 0 until w) {
                        if (m[x, y]) {
                            drawRect(
                                color = Og.onAccent,
                                topLeft = Offset(x * cellPx, y * cellPx),
                                size = androidx.compose.ui.geometry.Size(cellPx, cellPx),
                            )
                        }
                    }
                }
                // Finder squares in the accent colour at three corners.
                Canvas(Modifier.size(canvasDp.dp)) {
                    // The second canvas is the same size and lies on top of the first, so these
                    // squares cover the plain finder modules at the same positions.
                    val cellPx = size.width / w
                    // Paints a 7-module finder at (ox, oy) as three nested squares of 7, 5 and 3
                    // modules: an accent ring, an inner gap and an accent centre.
                    fun finder(ox: Int, oy: Int) {
                        // Outer ring fill
                        drawRect(
                            Og.accent,
                            topLeft = Offset(ox * cellPx, oy * cellPx),
                            size = androidx.compose.ui.geometry.Size(7 * cellPx, 7 * cellPx),
                        )
                        drawRect(
                            Og.onAccent,
                            topLeft = Offset((ox + 1) * cellPx, (oy + 1) * cellPx),
                            size = androidx.compose.ui.geometry.Size(5 * cellPx, 5 * cellPx),
                        )
                        drawRect(
                            Og.accent,
                            topLeft = Offset((ox + 2) * cellPx, (oy + 2) * cellPx),
                            size = androidx.compose.ui.geometry.Size(3 * cellPx, 3 * cellPx),
                        )
                    }
                    // The three finder positions are the top-left, top-right and bottom-left
                    // corners; with margin 0 they start exactly at the grid's edges.
                    finder(0, 0)
                    finder(w - 7, 0)
                    finder(0, w - 7)
                }
            }
        }
    }
}

/**
 * A fixed-height vertical gap, used between stacked elements.
 */
@Composable
fun VSpace(dp: Dp) = Spacer(Modifier.height(dp))

/**
 * Both queued states count as queued; outBubble and outForeground treat them the same with a
 * dashed, unfilled bubble.
 */
private fun isQueued(status: Int): Boolean = status == MessageStatus.LOCAL_QUEUED || status == MessageStatus.DEVICE_QUEUED
