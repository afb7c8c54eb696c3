package ch.offgrid.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ch.offgrid.android.R

/** Running text. res/font/grotesk.ttf is a copy of DejaVu Sans standing in for the app's grotesk face. */
val Grotesk = FontFamily(Font(R.font.grotesk))

/** Labels, meta data and values. res/font/mono.ttf is a copy of DejaVu Sans Mono. */
val Mono = FontFamily(Font(R.font.mono))

/** Same families under the lowercase names many files use (JVM names kept apart from the above). */
@get:JvmName("groteskFamily")
val grotesk = Grotesk

@get:JvmName("monoFamily")
val mono = Mono

/** True when the system asks for reduced motion: animations snap or stay still. */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** Corner radii of shapes that [Og] does not name. */
object Radii {
    val none = 0.dp
    val chip = Og.rSm
    val row = Og.rMd
    val sheet = 28.dp
}

/** Spacing steps. */
object Spacing {
    val s8 = 8.dp
    val s12 = 12.dp
}

/** Border widths. */
object BorderWidths {
    val hairline = 1.dp
}
