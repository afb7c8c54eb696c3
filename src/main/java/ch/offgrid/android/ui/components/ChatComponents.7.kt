package ch.offgrid.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk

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
    // With more than one message allowed, text past charLimit is split rather than refused, so the
    // char limit only blocks when maxMessages is 1. Example: maxMessages 3, messageCount 2,
    // charCount 250 of 160 is not over.
    val over = messageCount > maxMessages || (maxMessages == 1 && charCount > charLimit)
    // Blank text can never be sent, but it does not dim the send button; only over does.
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
    // Starts from a 16 dp guess and is corrected by onSizeChanged on the counter after the first
    // layout. It is remembered so the measured value survives recomposition.
    val labelHeightPx = remember { mutableIntStateOf(with(density) { 16.dp.roundToPx() }) }
    val labelToInput = 5.dp
    // Must use the same 5 dp as the Column's spacedBy so the buttons line up with the field's
    // lower edge. Example: a 16 dp counter gives 21 dp bottom padding.
    val inputBlockHeight = with(density) { labelHeightPx.intValue.toDp() } + labelToInput

    Column(modifier = Modifier.fillMaxWidth().background(Og.bar)) {
        HorizontalDivider(thickness = 1.dp, color = Og.line)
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
                // The IME send action bypasses the button's enabled flag, so it checks canSend
                // itself.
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
                            // Shown only for truly empty text, not for whitespace. It is drawn
                            // before inner so the cursor and text sit on top.
                            if (text.isEmpty()) Text(placeholder, maxLines = 1,
                                style = TextStyle(color = Og.placeholder, fontSize = 16.sp, fontFamily = grotesk))
                            inner()
                        }
                    },
                )
                // Order matters: the too-long case must win over the multi-message case. With
                // maxMessages 1 and too many characters, the plain count is shown in the danger
                // colour.
                val counterText = when {
                    messageCount > maxMessages -> "Zu lang: höchstens $maxMessages Funksprüche"
                    messageCount > 1 -> "Wird als $messageCount Funksprüche gesendet"
                    else -> "$charCount / $charLimit Zeichen pro Funkspruch"
                }
                // Its measured height feeds labelHeightPx, so a wrapped counter line raises both
                // buttons.
                Text(counterText, modifier = Modifier.padding(start = 4.dp)
                    .onSizeChanged { labelHeightPx.intValue = it.height },
                    style = OgType.meta.copy(color = counterColor))
            }
            // Disabled whenever canSend is false, though dimmed to 0.4 only when over.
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
