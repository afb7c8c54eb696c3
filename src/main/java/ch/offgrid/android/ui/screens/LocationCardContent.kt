/*
 * Fills a location card with the shared coordinates, a copy control and timing rows. The caller
 * owns both states: copied is only ever set to true here, which swaps the copy icon for a check
 * and shows a confirmation, while locating is only read. The sent/received row always appears. The
 * row about the reader's own fix appears only for incoming messages, and its text is chosen from
 * locating, fix and now.
 */
package ch.offgrid.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.Geo
import ch.offgrid.android.domain.GeoFix
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconButton
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.grotesk
import ch.offgrid.android.ui.theme.mono

@Composable
internal fun ColumnScope.LocationCardContent(
    out: Boolean,
    recordedAt: Long,
    m: MessageEntity,
    fix: GeoFix?,
    now: Long,
    lat: Double,
    lon: Double,
    context: Context,
    copied: MutableState<Boolean>,
    locating: State<Boolean>,
) {
    // Mono coordinates + copy button in one row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 lets the coordinate text take all the width the button leaves, which keeps the
        // button at the row's end.
        Text(
            text = Geo.formatCoordinate(lat, lon),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = Og.text, fontSize = 13.sp, fontFamily = mono),
        )
        if (copied.value) {
            // A polite live region makes screen readers announce the confirmation when it appears,
            // without interrupting current speech.
            Text(
                text = "Kopiert",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = TextStyle(color = Og.ok, fontSize = 13.sp, fontFamily = grotesk),
            )
        }
        // minimumInteractiveComponentSize enlarges the touch target around the 12 dp icon.
        OgIconButton(
            icon = if (copied.value) OgIcon.Check else OgIcon.Copy,
            contentDescription = "Koordinaten kopieren",
            onClick = {
                copyCoordinates(context, lat, lon)
                copied.value = true
            },
            false,
            size = 12.dp,
            tint = Og.text2,
            modifier = Modifier.minimumInteractiveComponentSize(),
        )
    }

    CardDivider()

    // Accuracy is appended only when the message carries one. With accuracyM null the value is
    // just the formatted time; otherwise it is the time, a middle dot and the formatted accuracy.
    InfoRow(label = if (out) "Gesendet" else "Empfangen", value = Formats.time(recordedAt) + (m.accuracyM?.let { " · " + Geo.formatAccuracy(it) } ?: ""), emphasized = out)
    if (!out) {
        // Branch order matters. The pending text shows only while no fix exists. Once fix is
        // non-null, its age relative to now and its accuracy are shown even if locating is still
        // true. With neither, the location is reported as unavailable.
        InfoRow(
            label = "Dein Standort",
            value = if (locating.value && fix == null) {
                "wird bestimmt …"
            } else if (fix != null) {
                Geo.formatAgo(fix.at, now) + " · " + Geo.formatAccuracy(fix.accuracyM)
            } else {
                "nicht verfügbar"
            },
            emphasized = true,
        )
    }
}
