/*
 * Composable form controls in the app's theme: a text button, an icon button, a labelled
 * single-line text field, a switch, a segmented choice and a checkbox row. Each takes its current
 * value and a callback from the caller and only reports taps or edits back. The text field is the
 * one control that keeps state of its own: a focus flag that colours its border and fires onBlur.
 * Colours, radii and heights come from Og and text styles from OgType, so changing those theme
 * values restyles every control here. The button and the check row dim to 40% alpha and switch off
 * their click handling when disabled.
 */
package ch.offgrid.android.ui.components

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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk

/**
 * The app's button: [ButtonVariant.Primary] filled in the accent, Secondary outlined, DangerText
 * as red text. A disabled button is dimmed and does not react. [leading] puts an icon before the
 * label; without [fullWidth] it is as wide as its label.
 */
@Composable
fun OgButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
    leading: OgIcon? = null,
    height: Dp = if (variant == ButtonVariant.Primary) Og.btnH else Og.btn2H,
    horizontalPadding: Dp = 20.dp,
    fullWidth: Boolean = true,
) {
    // Primary takes Og.rBtn and the other two variants Og.rBtn2, the same split as the default
    // height.
    val shape = RoundedCornerShape(if (variant == ButtonVariant.Primary) Og.rBtn else Og.rBtn2)
    // A variant other than Primary or Secondary falls through to a transparent fill, so only the
    // label colour marks a DangerText button.
    val fill = if (variant == ButtonVariant.Primary) Og.accent else if (variant == ButtonVariant.Secondary) Og.surface else Color.Transparent
    // Every variant draws the 1 dp border, but only Secondary gets a visible colour, so all
    // variants keep the same outline geometry.
    val edge = if (variant == ButtonVariant.Secondary) Og.border else Color.Transparent
    // The when is exhaustive, so a new ButtonVariant must be given a colour here, while fill and
    // edge would quietly fall back to transparent.
    val fg = when (variant) {
        ButtonVariant.Primary -> Og.onAccent
        ButtonVariant.Secondary -> Og.text
        ButtonVariant.DangerText -> Og.danger
    }
    // Modifier order matters: alpha dims everything drawn after it, clip comes before background
    // and clickable so the fill and the ripple stay inside the rounded shape, and padding comes
    // last so the padded area is still clickable. heightIn sets only a minimum, so the button can
    // grow taller than height.
    Row(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = height)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(fill)
            .border(1.dp, edge, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the label colour of the variant; spacedBy puts 10 dp between icon and
        // label, and CenterHorizontally centres the pair when the button is wider than its
        // content.
        leading?.let { OgIconView(it, fg) }
        Text(
            label,
            style = TextStyle(color = fg, fontSize = 16.sp, fontWeight = FontWeight(650), fontFamily = grotesk, textAlign = TextAlign.Center),
        )
    }
}

/**
 * An icon that acts as a button, described by [contentDescription]; [framed] draws it on a
 * bordered tile, otherwise just the icon in [tint] at [size].
 */
@Composable
fun OgIconButton(
    icon: OgIcon,
    contentDescription: String,
    onClick: () -> Unit,
    framed: Boolean = true,
    modifier: Modifier = Modifier,
    size: Dp = icon.size,
    tint: Color = Og.text,
) {
    val shape = RoundedCornerShape(Og.rBtn2)
    // Framed gives a fixed 44 dp tile with surface fill and border; unframed only clips the ripple
    // to the same shape, so the button is as large as the icon. The contentDescription is the only
    // name a screen reader gets, since nothing inside is text.
    Box(
        modifier
            .then(if (framed) Modifier.size(44.dp).clip(shape).background(Og.surface).border(1.dp, Og.border, shape) else Modifier.clip(shape))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // size defaults to the icon's own size; in the framed tile the icon is centred whatever
        // its size.
        OgIconView(icon, tint, size = size)
    }
}

/**
 * Labelled single-line input. [error] replaces the [helper] line and colours the border; with
 * [maxBytes] a counter shows how many UTF-8 bytes of that limit the text takes. [onBlur] runs when
 * the field loses focus, [onImeAction] on the keyboard's action key.
 */
@Composable
fun OgTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    helper: String? = null,
    password: Boolean = false,
    optional: Boolean = false,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
    maxBytes: Int? = null,
) {
    // Plain remember, not saved, so after a configuration change the flag starts false until the
    // first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Og.rInput)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The "(optional)" suffix goes only into the visible label; the field's contentDescription
        // further down uses the bare label.
        Text(if (optional) "$label (optional)" else label, style = OgType.fieldLabel)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    // onBlur fires only on a change from focused to unfocused; the first focus
                    // event, which reports unfocused, sees false and does nothing. The old flag
                    // must be read before the next line overwrites it, or onBlur would never fire.
                    if (focused && !it.isFocused) onBlur?.invoke()
                    focused = it.isFocused
                }
                .semantics { contentDescription = label },
            textStyle = OgType.input,
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = imeAction,
            ),
            keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
            cursorBrush = SolidColor(Og.accent),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Og.inputH)
                        .clip(shape)
                        .background(Og.input)
                        .border(1.dp, if (error != null) Og.danger else if (focused) Og.accent else Og.border, shape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is shown only for empty text, and Box stacks later children
                    // on top, so the editable text and cursor from inner() draw over it.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, maxLines = 1, style = OgType.input.copy(color = Og.placeholder))
                    }
                    // inner() is the actual editable area; the decoration box has to call it
                    // exactly once or the field takes no input.
                    inner()
                }
            },
        )
        // An error replaces the helper line instead of adding to it; the polite live region lets
        // screen readers announce a new or changed error without cutting off current speech.
        if (error != null) {
            Text(error, style = OgType.help.copy(color = Og.danger), modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        } else if (helper != null) {
            Text(helper, style = OgType.help)
        }
        // The counter measures UTF-8 bytes, not characters: "Grüße" is 5 characters but 7 bytes,
        // because ü and ß take 2 each. It turns red only when bytes exceed maxBytes, so exactly at
        // the limit it stays grey. Nothing here trims the text; any cap has to happen in onChange.
        if (maxBytes != null) {
            val bytes = value.toByteArray(Charsets.UTF_8).size
            Text(
                "$bytes / $maxBytes Byte",
                style = OgType.meta.copy(color = if (bytes > maxBytes) Og.danger else Og.text3, textAlign = TextAlign.End),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** On/off switch in the app's colours; with a null [onCheckedChange] it only shows the state. */
@Composable
fun OgSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    // Only track, thumb and unchecked border colours are overridden; everything else, including
    // the checked border, keeps the Material default.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Og.onAccent,
            checkedTrackColor = Og.accent,
            uncheckedThumbColor = Og.text3,
            uncheckedTrackColor = Og.surface2,
            uncheckedBorderColor = Og.border,
        ),
    )
}

/**
 * Choice between [options] (value to label); the one whose value is [selected] is highlighted.
 * A tap reports the option's value to [onSelect], also for the selected one. [label] names the
 * choice for screen readers.
 */
@Composable
fun OgSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    label: String,
) {
    val shape = RoundedCornerShape(Og.rMd)
    // The outer padding sits outside the border, and the inner 3 dp padding forms the track the
    // segments sit in. selectableGroup together with each item's radio-button selectable makes
    // screen readers treat the options as one radio group named by label.
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Og.surface2)
            .border(1.dp, Og.border, shape)
            .padding(3.dp)
            .selectableGroup()
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each segment gets weight 1f, so all options share the width equally whatever their label
        // length. Two options with the same value would both light up when that value is selected.
        options.forEach { (value, text) ->
            val on = value == selected
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(Og.rSm))
                    .background(if (on) Og.accentSoft else Color.Transparent)
                    .selectable(selected = on, role = Role.RadioButton, onClick = { onSelect(value) }),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment changes both colour and weight, 650 against 400.
                Text(text, style = OgType.row.copy(color = if (on) Og.accent else Og.text2, fontWeight = FontWeight(if (on) 650 else 400)))
            }
        }
    }
}

/**
 * A card row with a checkbox; [hint] is the key pattern shown before the label. A disabled row is
 * dimmed and cannot be toggled. Followed by a divider unless it [isLast].
 */
@Composable
fun CheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    hint: BooleanArray? = null,
    enabled: Boolean = true,
    isLast: Boolean = false,
) {
    // The whole row is one toggleable, which passes the negated checked value to onCheckedChange
    // on a tap. Padding comes after it, so the padded edges also react.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Og.rowMin)
            .alpha(if (enabled) 1f else 0.4f)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a hint there is no avatar and the label starts at the row's padding.
        hint?.let { OgAvatar(it, 32.dp) }
        // The weighted label takes the leftover width and pushes the checkbox to the end of the
        // row.
        Text(label, style = OgType.body, modifier = Modifier.weight(1f))
        val box = RoundedCornerShape(6.dp)
        // The box is drawn only for looks; the checkbox role and state for accessibility come from
        // the row's toggleable.
        Box(
            Modifier
                .size(22.dp)
                .clip(box)
                .background(if (checked) Og.accent else Color.Transparent)
                .border(1.5.dp, if (checked) Og.accent else Og.borderMuted, box),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) OgIconView(OgIcon.Check, Og.onAccent, size = 14.dp)
        }
    }
    // The divider is placed after the Row in the caller's layout, not inside the row, so it
    // follows the parent's arrangement.
    if (!isLast) CardDivider()
}
