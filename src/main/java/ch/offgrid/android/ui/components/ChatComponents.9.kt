package ch.offgrid.android.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.offgrid.android.ui.theme.Og
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

private fun Modifier.topBorder(color: Color, width: Dp, cornerRadius: Dp): Modifier = drawWithContent {
    drawContent()
    // Stroke along the top edge that follows the rounded corners.
    val strokePx = width.toPx()
    val r = cornerRadius.toPx()
    val path = Path().apply {
        // Coordinates are inset by half the stroke so the line stays inside the bounds instead of
        // being clipped at the edge.
        moveTo(strokePx / 2, r)
        arcTo(androidx.compose.ui.geometry.Rect(strokePx / 2, strokePx / 2, 2 * r - strokePx / 2, 2 * r - strokePx / 2), 180f, 90f, false)
        lineTo(size.width - r, strokePx / 2)
        arcTo(androidx.compose.ui.geometry.Rect(size.width - 2 * r + strokePx / 2, strokePx / 2, size.width - strokePx / 2, 2 * r - strokePx / 2), 270f, 90f, false)
    }
    drawPath(path, color, style = Stroke(strokePx))
}

@Composable
fun QrCard(payload: String?, modifier: Modifier = Modifier) {
    // Encodes again only when the payload changes; null leaves the card empty and fades the code
    // out.
    val matrix: BitMatrix? = remember(payload) {
        payload?.let {
            // Width and height 0 with MARGIN 0 yield one matrix cell per QR module and no quiet
            // zone, so m.width is the module count and the finder squares sit at the very edges.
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
                contentDescription = "QR-Code mit deinem Schlüssel"
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        Crossfade(targetState = matrix, animationSpec = tween(250), label = "qr") { m ->
            if (m != null) {
                val w = m.width
                val cell = 5
                // Five dp per module, e.g. a 25-module code gives a 125.dp canvas.
                val canvasPx = w * cell
                Canvas(Modifier.size(canvasPx.dp)) {
                    // Derived from the drawn size, so the grid still fills the canvas when the dp
                    // size rounds to fractional pixels.
                    val cellPx = size.width / w
                    for (y in 0 until w) for (x in 0 until w) {
                        // Set bits are dark modules; they are painted in the light onAccent colour
                        // on the Og.text background.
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
                Canvas(Modifier.size(canvasPx.dp)) {
                    val cellPx = size.width / w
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
                    finder(0, 0)
                    // Finder patterns are 7×7 modules, so with no margin the top-right and
                    // bottom-left ones start at w - 7, e.g. 14 for a 21-module code.
                    finder(w - 7, 0)
                    finder(0, w - 7)
                }
            }
        }
    }
}

@Composable
fun VSpace(dp: Dp) = Spacer(Modifier.height(dp))

private fun isQueued(status: Int): Boolean = status == 0 || status == 1
