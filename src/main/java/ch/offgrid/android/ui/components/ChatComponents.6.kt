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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk
import ch.offgrid.android.ui.theme.mono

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
    val colors = Og
    val shape = bubbleShape(outgoing, continued)
    val bubbleMod =
        if (outgoing) {
            // Outgoing bubbles are clickable as a whole, while incoming bubbles open only through
            // the "Anzeigen" button below, so the direction block stays free of taps.
            outBubble(Modifier, status, shape)
                .clickable(onClickLabel = "Anzeigen", role = Role.Button, onClick = onOpen)
        } else {
            Modifier
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.border, shape)
        }
    val fg = if (outgoing) outForeground(status) else colors.text
    // Status 4 gets 6 dp between bubble and meta row instead of 4 dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (topSpacing) 8.dp else 0.dp),
        horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(if (status == 4) 6.dp else 4.dp),
    ) {
        Column(
            modifier = Modifier.width(if (outgoing) 250.dp else 260.dp).then(bubbleMod).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (outgoing) 6.dp else 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pin follows the status-dependent foreground on outgoing bubbles and uses the
                // accent colour on incoming ones.
                OgIconView(OgIcon.Pin, if (outgoing) fg else colors.accent, size = 18.dp, strokeWidth = 2.2f)
                Text(title, style = TextStyle(color = fg, fontSize = 15.sp, fontWeight = FontWeight(700), fontFamily = grotesk))
            }
            if (outgoing) {
                // Outgoing puts accuracy on its own line; with accuracy null only the coordinate
                // is shown, with no empty second line.
                Text("$coordinate${accuracy?.let { "\nGenauigkeit $it" } ?: ""}", style = TextStyle(color = fg, fontSize = 12.sp, fontFamily = mono, lineHeight = 18.sp))
            } else {
                // The compass block appears only when headline is set; bearing may still be null
                // and is handed to rememberBearingAngle as is.
                if (headline != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        val angle by rememberBearingAngle(bearing)
                        Box(Modifier.size(44.dp).border(1.dp, colors.border, CircleShape), contentAlignment = Alignment.Center) {
                            // A null content description leaves the arrow out of accessibility
                            // output, since the headline carries the information.
                            Icon(directionArrow, null, Modifier.size(26.dp).rotate(angle), tint = colors.accent)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(headline, style = TextStyle(color = colors.text, fontSize = 24.sp, fontWeight = FontWeight(750), fontFamily = grotesk, letterSpacing = (-0.02).em, lineHeight = 1.10.em))
                            if (subline != null) Text(subline, style = TextStyle(color = colors.text2, fontSize = 14.sp, fontFamily = grotesk))
                        }
                    }
                }
                // Incoming keeps coordinate and accuracy on one line, joined by " · ", e.g. "coord
                // · ±5 m"; null accuracy leaves the coordinate alone.
                Text("$coordinate${accuracy?.let { " · $it" } ?: ""}", style = TextStyle(color = colors.text3, fontSize = 12.sp, fontFamily = mono, lineHeight = 1.50.em))
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp)).background(colors.line).clickable(role = Role.Button, onClick = onOpen),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Anzeigen", style = TextStyle(color = colors.text, fontSize = 14.sp, fontWeight = FontWeight(650), fontFamily = grotesk))
                }
            }
        }
        // Only outgoing messages get OutMeta with a retry action; incoming meta is plain text,
        // indented 6 dp.
        if (outgoing) OutMeta(status, meta, onRetry) else Text(meta, style = OgType.meta, modifier = Modifier.padding(start = 6.dp))
    }
}
