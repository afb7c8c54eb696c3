package ch.offgrid.android.ui.components

import android.view.Surface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import ch.offgrid.android.domain.CompassSensor
import ch.offgrid.android.domain.GeoFix
import ch.offgrid.android.domain.Heading
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.mono
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.cos
import kotlin.math.sin

/**
 * The device compass: [fix] is handed to the sensor for the declination, and the sensor's heading
 * and unreliable signal are exposed on the returned state. The sensor is registered only while the
 * calling composable's lifecycle is started.
 */
@Composable
fun rememberCompass(fix: GeoFix?): CompassState {
    val context = LocalContext.current
    val view = LocalView.current
    val sensor = remember { CompassSensor(context.applicationContext) }
    val compass = remember { CompassState(sensor.available) }
    // SideEffect runs after every committed composition, so the sensor always holds the latest fix
    // without restarting the registration below.
    SideEffect { sensor.setDeclinationFix(fix) }
    LifecycleStartEffect(sensor) {
        // Rotation is a lambda read on each update, so turning the device is picked up while
        // registered; a detached view has no display and falls back to ROTATION_0.
        sensor.start(
            displayRotation = { view.display?.rotation ?: Surface.ROTATION_0 },
            onHeading = { compass.heading = it.toDouble() },
            onUnreliable = { compass.unreliable = it },
        )
        // Paired with start so the sensor is unregistered on every stop and on leaving
        // composition.
        onStopOrDispose { sensor.stop() }
    }
    return compass
}

/**
 * Animates toward [source] (a compass heading in degrees, or null when unknown) along the shortest
 * arc. The first known value snaps rather than spinning in from 0°; with reduced motion every value
 * snaps.
 */
@Composable
fun rememberCompassAngle(source: () -> Double?): Animatable<Float, AnimationVector1D> {
    val reduced = LocalReducedMotion.current
    val angle = remember { Animatable(0f) }
    // Remembered outside the effect, so toggling reduced motion restarts collection without
    // snapping again.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(reduced) {
        // collectLatest cancels a running animation when a newer heading arrives; nulls are
        // dropped, so an unknown heading holds the last angle.
        snapshotFlow(source).filterNotNull().collectLatest { h ->
            if (!started) {
                started = true
                angle.snapTo(Heading.normalize(h).toFloat())
                return@collectLatest
            }
            // Unwrapped against the current, possibly mid-animation value so the spring takes the
            // shorter arc instead of swinging back across 0°.
            val unwrapped = Heading.unwrap(angle.value.toDouble(), h).toFloat()
            if (reduced) angle.snapTo(unwrapped) else angle.animateTo(unwrapped, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow))
        }
    }
    return angle
}

/** The sector of the heading from [source], kept sticky at sector edges and reset when [key] changes. */
@Composable
fun rememberStickySector(key: Any?, source: () -> Double?): Int? {
    // Keyed on key, so a new key starts with no held sector and stickySector gets no history.
    val held = remember(key) { mutableStateOf<Int?>(null) }
    LaunchedEffect(key) {
        // The held sector is fed back each time, so it stays put near an edge; a null reference
        // clears it.
        snapshotFlow(source).collect { reference ->
            held.value = if (reference != null) Heading.stickySector(reference, held.value) else null
        }
    }
    return held.value
}

/**
 * The compass dial: a rose turned by [roseTurn] degrees, plus an arrow turned by [needleTurn] when
 * one is given; without it, [showUnknown] draws a "?" in the centre. [label] is the content
 * description.
 */
@Composable
fun CompassDial(
    label: String,
    roseTurn: () -> Float,
    needleTurn: (() -> Float)?,
    showUnknown: Boolean = false,
) {
    val measure = rememberTextMeasurer()
    Canvas(
        Modifier
            .size(232.dp)
            .semantics {
                this.contentDescription = label
                role = Role.Image
            },
    ) {
        // Drawing is laid out on a 240-unit grid; at 480 px wide, s is 2 and the centre c is 240
        // px.
        val s = size.width / DIAL
        val c = 120 * s
        val center = Offset(c, c)

        // Read inside the draw scope, so turning the rose redraws without recomposing.
        val rose = roseTurn()

        // Face: a filled disc with a bezel and an inner ring.
        drawCircle(Og.surface2, radius = 116 * s, center = center)
        drawCircle(Og.border, radius = 116 * s, center = center, style = Stroke(1.5.dp.toPx()))
        drawCircle(Og.line, radius = 78 * s, center = center, style = Stroke(1.dp.toPx()))

        // Ticks every 30° between the cardinal letters, rotating with the rose.
        for (deg in listOf(30, 60, 120, 150, 210, 240, 300, 330)) {
            rotate(deg + rose, center) {
                drawLine(
                    color = Og.borderMuted,
                    start = Offset(c, 8 * s),
                    end = Offset(c, 16 * s),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        fun drawLabel(text: String, angle: Float, dist: Float, color: Color, weight: Int) {
            val laid = measure.measure(text, TextStyle(color = color, fontSize = 13.sp, fontWeight = FontWeight(weight), fontFamily = mono))
            // Angles run clockwise from straight up and screen y grows downward, hence sin for x
            // and minus cos for y: at 90° the label lands dist*s to the right of centre.
            val rad = Math.toRadians((angle + rose).toDouble())
            val dpx = dist * s
            val px = c + sin(rad).toFloat() * dpx
            val py = c - cos(rad).toFloat() * dpx
            drawText(laid, topLeft = Offset(px - laid.size.width / 2f, py - laid.size.height / 2f))
        }
        drawLabel("N", 0f, 90f, Og.accent, 600)
        drawLabel("O", 90f, 92f, Og.text3, 400)
        drawLabel("S", 180f, 94f, Og.text3, 400)
        drawLabel("W", 270f, 92f, Og.text3, 400)

        if (needleTurn != null) {
            val needle = needleTurn()
            rotate(needle, center) {
                // Arrowhead pointing at the bearing.
                val north = Path().apply {
                    // The tip sits at y 54, 66 units above the centre at 120.
                    moveTo(c, 54 * s)
                    lineTo(148 * s, 154 * s)
                    lineTo(c, 138 * s)
                    lineTo(92 * s, 154 * s)
                    close()
                }
                drawPath(north, Og.accent)
            }
            // Hub dot.
            drawCircle(Og.bg, radius = 4 * s, center = center)
        } else if (showUnknown) {
            val laid = measure.measure("?", TextStyle(color = Og.text3, fontSize = 13.sp, fontFamily = mono))
            drawText(laid, topLeft = Offset(c - laid.size.width / 2f, c - laid.size.height / 2f))
        }
    }
}

private const val DIAL = 240f
