package ch.offgrid.android.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ch.offgrid.android.domain.LinkDetector
import ch.offgrid.android.ui.theme.Og

// Outgoing bubble: filled when sent, dashed border while queued, danger border for status 4.
@Composable
private fun Modifier.outBubble(status: Int, shape: Shape): Modifier {
    val failed = status == 4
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
    // All three layers are always applied and only their alphas animate, so a status change
    // crossfades over 250 ms instead of swapping modifiers. Clipping first keeps the fill inside
    // the shape.
    return this
        .clip(shape)
        .background(Og.accent.copy(alpha = fill))
        .dashedBorder(Og.accent.copy(alpha = dashed), 1.5.dp, shape)
        .border(1.5.dp, Og.danger.copy(alpha = danger), shape)
}

/**
 * Foreground is onAccent only when the bubble is filled (neither queued nor status 4), so text
 * stays readable on the accent fill.
 */
@Composable
private fun outForeground(status: Int): Color =
    animateColorAsState(
        if (!isQueued(status) && status != 4) Og.onAccent else Og.text,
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
    val haptics = LocalHapticFeedback.current
    // Keyed on both callbacks so that new lambdas restart gesture detection instead of calling
    // stale ones.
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
            // Mirrors the long-press gesture for accessibility services. Returning true reports
            // the action as handled.
            onLongClick(label = label) {
                action()
                true
            }
        }
}

private fun linkedText(
    text: String,
    links: List<LinkDetector.Link>,
    color: Color,
): AnnotatedString = buildAnnotatedString {
    // Link offsets index into this text, so they must fall within it.
    append(text)
    links.forEach { link ->
        addStyle(
            SpanStyle(color = color, textDecoration = TextDecoration.Underline),
            link.start,
            link.end,
        )
    }
}

private fun openLink(context: Context, url: String) {
    try {
        // NEW_TASK lets this start from a non-Activity context, which would otherwise throw.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show()
    }
}

private fun linkActionLabel(link: LinkDetector.Link, text: String): String {
    // Out-of-range link offsets throw here.
    val target = text.substring(link.start, link.end)
    return if (link.kind == LinkDetector.Kind.EMAIL) "E-Mail schreiben: $target" else "Link öffnen: $target"
}
