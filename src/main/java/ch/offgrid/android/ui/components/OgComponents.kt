package ch.offgrid.android.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.offgrid.android.domain.KeyPattern
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.delay

/** Screen frame: the app background edge to edge, the content kept clear of system bars and keyboard. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Og.bg).safeDrawingPadding(), content = content)
}

/** The actions at the bottom of a screen, stacked full width; [top] is the gap above them. */
@Composable
fun Footer(top: Dp = 12.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(start = Og.gutter, top = top, end = Og.gutter, bottom = Og.gutter),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * A rounded surface for rows. Rows bring their own padding; [padded] cards (or an explicit [pad])
 * inset free content such as text fields.
 */
@Composable
fun OgCard(
    modifier: Modifier = Modifier,
    padded: Boolean = false,
    spacing: Dp = if (padded) 12.dp else 0.dp,
    pad: PaddingValues = PaddingValues(if (padded) 16.dp else 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(Og.rCard)
    Column(
        modifier
            .padding(horizontal = Og.gutter)
            .fillMaxWidth()
            .clip(shape)
            .background(Og.surface)
            .border(1.dp, Og.border, shape)
            .padding(pad),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** A hint or error under the content, read out when it appears. */
@Composable
fun OgNote(text: String) {
    val shape = RoundedCornerShape(Og.rMd)
    Row(
        Modifier
            .padding(start = Og.gutter, top = 12.dp, end = Og.gutter)
            .fillMaxWidth()
            .clip(shape)
            .background(Og.dangerBg)
            .border(1.dp, Og.dangerBorder, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OgIconView(OgIcon.Info, Og.dangerTitle)
        Text(text, style = OgType.help.copy(color = Og.dangerText))
    }
}

/** Title bar with a back button described by [backLabel]. */
@Composable
fun OgTopBar(title: String, onBack: () -> Unit, backLabel: String) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = Og.gutter),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backLabel },
            contentAlignment = Alignment.Center,
        ) {
            // The direction arrow points up; turned left it is the back arrow.
            Icon(DirectionArrow, null, Modifier.size(20.dp).rotate(-90f), tint = Og.text)
        }
        Text(
            title,
            style = OgType.pageTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
    }
}

/** Heading above a card; [top] is the gap above it. */
@Composable
fun SectionLabel(text: String, uppercase: Boolean = true, fontWeight: Int = 400, top: Dp = 20.dp) {
    Text(
        if (uppercase) text.uppercase() else text,
        style = OgType.section.copy(fontWeight = FontWeight(fontWeight)),
        modifier = Modifier
            .padding(start = 28.dp, top = top, end = 28.dp, bottom = 8.dp)
            .semantics { heading() },
    )
}

/**
 * A label with its value in a card, followed by a divider unless it is the [last] row. A [muted]
 * value is dimmed (not read, not supported), an [emphasized] one stands out.
 */
@Composable
fun InfoRow(
    label: String,
    value: String? = null,
    last: Boolean = false,
    muted: Boolean = false,
    emphasized: Boolean = false,
    height: Dp = Og.rowMin,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = OgType.row, modifier = Modifier.weight(1f))
        if (value != null) {
            Text(
                value,
                style = OgType.value.copy(
                    color = when {
                        muted -> Og.text3
                        emphasized -> Og.text
                        else -> Og.text2
                    },
                    fontWeight = FontWeight(if (emphasized) 600 else 400),
                    textAlign = TextAlign.End,
                ),
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
    if (!last) CardDivider()
}

/** Line between rows of a card. */
@Composable
fun CardDivider() {
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 1.dp, color = Og.line)
}

/** Notice with a [title], a [body] and one action that deals with it. */
@Composable
fun OgBanner(title: String, body: String, action: String, onAction: () -> Unit) {
    val shape = RoundedCornerShape(Og.rCard)
    Column(
        Modifier
            .padding(horizontal = Og.gutter, vertical = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Og.accentSoft)
            .border(1.dp, Og.ringAccent, shape)
            .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = OgType.bodyStrong, modifier = Modifier.semantics { heading() })
        Text(body, style = OgType.body2, modifier = Modifier.padding(end = 8.dp))
        Text(
            action,
            style = OgType.bodyStrong.copy(color = Og.accent),
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(Og.rSm))
                .clickable(role = Role.Button, onClick = onAction)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

/** Unread count; nothing is shown for zero. */
@Composable
fun OgBadge(count: Int) {
    if (count <= 0) return
    Box(
        Modifier
            .heightIn(min = 20.dp)
            .widthIn(min = 20.dp)
            .clip(CircleShape)
            .background(Og.accent)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$count", style = OgType.meta.copy(color = Og.onAccent, fontWeight = FontWeight(700)))
    }
}

/** Connection dot: green when [ok], red otherwise. */
@Composable
fun StatusDot(ok: Boolean) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(if (ok) Og.ok else Og.danger))
}

/**
 * Four bars of rising height; the first [level] of them (0 to 4) are lit. [label] describes the
 * level to screen readers; [compact] is the small form beside message meta.
 */
@Composable
fun SignalBars(level: Int, label: String? = null, compact: Boolean = false) {
    val bar = if (compact) 3.dp else 4.dp
    val gap = if (compact) 2.dp else 3.dp
    val step = if (compact) 3.dp else 4.dp
    Canvas(
        Modifier
            .size(width = bar * 4 + gap * 3, height = step * 4)
            .then(if (label != null) Modifier.clearAndSetSemantics { contentDescription = label } else Modifier),
    ) {
        for (i in 0 until 4) {
            val h = step.toPx() * (i + 1)
            drawRoundRect(
                color = if (i < level) Og.accent else Og.signalOff,
                topLeft = Offset(i * (bar + gap).toPx(), size.height - h),
                size = Size(bar.toPx(), h),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
}

/**
 * Key pattern avatar: the 5x5 [pattern] (row by row) in a circle, or in a rounded square for
 * groups; [AvatarVariant.Pending] is a dashed circle for a contact whose key is not there yet.
 */
@Composable
fun OgAvatar(pattern: BooleanArray?, size: Dp = 48.dp, variant: AvatarVariant = AvatarVariant.Normal) {
    val shape = if (variant == AvatarVariant.Square) RoundedCornerShape(size / 4) else CircleShape
    val frame = if (variant == AvatarVariant.Pending) {
        Modifier.dashedBorder(Og.borderMuted, 1.5.dp, shape)
    } else {
        Modifier.background(Og.surface2).border(1.dp, Og.border, shape)
    }
    Box(Modifier.size(size).clip(shape).then(frame), contentAlignment = Alignment.Center) {
        if (variant == AvatarVariant.Pending) {
            Text("?", style = OgType.value.copy(color = Og.text3))
        } else if (pattern != null) {
            Canvas(Modifier.size(size * 0.5f)) {
                val cell = this.size.width / 5
                for (i in 0 until minOf(25, pattern.size)) {
                    if (pattern[i]) {
                        drawRect(Og.accent, Offset((i % 5) * cell, (i / 5) * cell), Size(cell, cell))
                    }
                }
            }
        }
    }
}

/** The key pattern of the contact with [fingerprint]. */
fun patternFor(fingerprint: String): BooleanArray = KeyPattern.fromSeed(KeyPattern.contactSeed(fingerprint))

/** The wall clock in milliseconds, updated every 30 seconds while composed. */
@Composable
fun rememberNow(): Long {
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    return now
}

/** Progress of one step in a [StepList]. */
enum class StepState { Todo, Active, Done }

/** One line of a [StepList]: its [label], [state] and an optional short [hint] beside it. */
data class Step(val label: String, val state: StepState, val hint: String? = null)

/**
 * Vertical list of steps with a marker each: a check when done, an accent ring while active, a grey
 * ring to do. While [active], the active step's ring pulses (unless motion is reduced).
 */
@Composable
fun StepList(steps: List<Step>, active: Boolean = false) {
    val pulse = if (active && !LocalReducedMotion.current) {
        rememberInfiniteTransition(label = "steps").animateFloat(
            initialValue = 1f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else {
        1f
    }
    Column(
        Modifier.fillMaxWidth().padding(start = Og.gutterText, top = 20.dp, end = Og.gutterText),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        steps.forEach { step ->
            Row(
                Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val marker = Modifier.size(22.dp).clip(CircleShape)
                when (step.state) {
                    StepState.Done -> Box(marker.background(Og.accent), contentAlignment = Alignment.Center) {
                        OgIconView(OgIcon.Check, Og.onAccent, size = 14.dp)
                    }
                    StepState.Active -> Box(marker.alpha(pulse).border(2.dp, Og.accent, CircleShape))
                    StepState.Todo -> Box(marker.border(1.5.dp, Og.borderMuted, CircleShape))
                }
                Text(
                    step.label,
                    style = OgType.row.copy(color = if (step.state == StepState.Todo) Og.text3 else Og.text),
                    modifier = Modifier.weight(1f),
                )
                step.hint?.let { Text(it, style = OgType.meta) }
            }
        }
    }
}
