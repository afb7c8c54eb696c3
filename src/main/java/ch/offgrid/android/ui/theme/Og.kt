package ch.offgrid.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * Design tokens of the OffGrid app: colours, radii, spacing and sizes.
 */
object Og {
    // Surfaces
    val bg = Color(0xFF0F1115)
    val surface = Color(0xFF1A1D24)
    val surface2 = Color(0xFF15181E)
    val bar = Color(0xFF13161B)              // top/bottom bars
    /**
     * Same value as bg but written out separately, so changing bg leaves input unchanged.
     */
    val input = Color(0xFF0F1115)            // input background = bg
    /**
     * Alpha 0xB8 is 184 of 255, so about 28% of the screen behind the modal shows through.
     */
    val scrim = Color(0xB80A0C0F)            // modal backdrop
    val line = Color(0xFF262A33)
    val border = Color(0xFF2C313B)
    val borderMuted = Color(0xFF3D4350)
    val dashed = Color(0xFF4A5060)

    // Text
    val text = Color(0xFFEEF0F5)
    val text2 = Color(0xFFC5CAD6)
    val text3 = Color(0xFF959CAB)
    val placeholder = Color(0xFF8A91A0)

    // Accent
    val accent = Color(0xFF9DB4FF)
    val onAccent = Color(0xFF0B1020)
    val accentSoft = Color(0xFF232B45)
    /**
     * Same RGB as accent at alpha 0x8C, which is 140 of 255 or about 55%.
     */
    val accentPulse = Color(0x8C9DB4FF)      // pulse ring
    val signalOff = Color(0xFF2E3440)
    val ok = Color(0xFF7FD6A4)
    val ringAccent = Color(0xFF3E4D80)       // QR ring

    // Danger
    val danger = Color(0xFFFF8F87)
    val dangerTitle = Color(0xFFFFB4AD)
    val dangerText = Color(0xFFE8D6D3)
    val dangerBg = Color(0xFF2A2220)
    val dangerBorder = Color(0xFF4A3330)

    // Radii
    val rXs = 9.dp
    val rSm = 10.dp
    val rMd = 12.dp
    val rInput = 14.dp
    val rBtn2 = 16.dp        // secondary button
    val rBtn = 18.dp         // primary button
    val rCard = 20.dp        // card, dialog
    val rQr = 28.dp          // QR ring

    // Spacing and sizes
    val gutter = 16.dp
    val gutterText = 24.dp
    val gutterTitle = 20.dp
    val btnH = 54.dp         // primary button height
    val btn2H = 48.dp        // secondary button height
    val inputH = 46.dp       // input height
    val rowMin = 52.dp       // minimum row height
    val patternStrip = DpSize(40.dp, 40.dp) // key pattern in a header
}
