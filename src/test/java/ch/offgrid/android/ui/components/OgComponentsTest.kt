/*
 * Renders shared components on their own through createComposeRule, with native graphics on a 360
 * by 640 dp mdpi screen. At mdpi one dp is one pixel, so pixel positions in captured images can be
 * computed. Tests change mutableStateOf values from outside to trigger recomposition. Callbacks
 * write into local variables, which the assertions then read.
 */
package ch.offgrid.android.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ch.offgrid.android.ui.screens.CameraProblem
import ch.offgrid.android.ui.theme.Og
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class OgComponentsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun disabledButtonDoesNotFireEnabledOneDoes() {
        var clicks = 0
        // enabled lives in Compose state, so setting it recomposes the button before the next
        // click.
        var enabled by mutableStateOf(false)
        compose.setContent { OgButton("Weiter", { clicks++ }, enabled = enabled) }
        // The disabled button must swallow the click, so clicks stays 0.
        compose.onNodeWithText("Weiter").performClick()
        assertEquals(0, clicks)
        enabled = true
        compose.onNodeWithText("Weiter").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun textFieldCountsUtf8Bytes() {
        var name by mutableStateOf("")
        // The field is controlled: onValueChange writes name, and the new value flows back on
        // recomposition, so the counter follows it.
        compose.setContent { OgTextField("Anzeigename", name, { name = it }, maxBytes = 24) }
        // The counter measures bytes, not characters, against maxBytes 24.
        compose.onNodeWithText("0 / 24 Byte").assertExists()
        // Umlauts take two bytes: "Müller" is 6 characters and 7 bytes.
        compose.onNodeWithContentDescription("Anzeigename").performTextReplacement("Müller")
        compose.onNodeWithText("7 / 24 Byte").assertExists()
    }

    @Test
    fun signalBarsLightAsManyBarsAsTheLevel() {
        // The testTag on the wrapping Box lets the test capture only the bars.
        compose.setContent { Box(Modifier.testTag("bars")) { SignalBars(2) } }
        val pixels = compose.onNodeWithTag("bars").captureToImage().toPixelMap()
        // Non-compact bars are 4 px wide with 3 px gaps at mdpi; sample each bar's bottom row.
        val colors = (0 until 4).map { pixels[it * 7 + 1, pixels.height - 1].toArgb() }
        // Level 2 lights the first two bars in Og.accent; the other two stay Og.signalOff.
        assertEquals(listOf(Og.accent, Og.accent, Og.signalOff, Og.signalOff).map { it.toArgb() }, colors)
    }

    @Test
    fun segmentedMarksTheSelectedOptionAndReportsTaps() {
        var picked: String? = null
        compose.setContent {
            // Options are value-to-label pairs. "raw" is the selected value, and the callback
            // receives the tapped option's value, not its label.
            OgSegmented(listOf("raw" to "Roh (UTF-8)", "ogz1" to "OGZ1"), "raw", { picked = it }, "Text-Codec")
        }
        compose.onNodeWithText("Roh (UTF-8)").assertIsSelected()
        // Tapping the unselected option must report "ogz1". picked is set only by the callback,
        // since the selection itself is passed in as "raw".
        compose.onNodeWithText("OGZ1").assertIsNotSelected().performClick()
        assertEquals("ogz1", picked)
    }

    @Test
    fun scannerWithoutCameraReportsNoCamera() {
        var problem: CameraProblem? = null
        compose.setContent { QrScanner(onScanned = {}, onProblem = { problem = it }) }
        // waitForIdle lets the scanner's composition and effects run before problem is read.
        compose.waitForIdle()
        assertEquals(CameraProblem.NO_CAMERA, problem)
    }
}
