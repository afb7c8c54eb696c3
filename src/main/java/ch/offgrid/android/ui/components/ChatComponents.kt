package ch.offgrid.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/** Bubble / sheet shapes. */
private val inShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
private val outShape = RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp)
private val outShapeContinued = RoundedCornerShape(20.dp, 6.dp, 6.dp, 20.dp)
/**
 * Incoming bubbles ignore continued and always use inShape. Outgoing continued bubbles also square
 * the top-end corner, so stacked outgoing bubbles join along the sending side.
 */
private fun bubbleShape(out: Boolean, continued: Boolean): RoundedCornerShape =
    if (!out) inShape else if (continued) outShapeContinued else outShape
private val BUBBLE_PAD_X = 14.dp
private val BUBBLE_PAD_Y = 10.dp
private val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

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
        // Equal weights on both dividers split the leftover width evenly, keeping the label
        // centred.
        HorizontalDivider(Modifier.weight(1f), thickness = 1.dp, color = Og.line)
        Text(label, style = OgType.section)
        HorizontalDivider(Modifier.weight(1f), thickness = 1.dp, color = Og.line)
    }
}

/** Size of the QR code. */
private val QR_SIZE = 225.dp
