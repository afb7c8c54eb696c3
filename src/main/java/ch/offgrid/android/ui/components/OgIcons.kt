/*
 * Supplies Compose vector icons: one lazily built filled arrow, and an enum of stroked outlines
 * whose path strings come from the circle and rect helpers. OgIcon.vector parses an entry's path
 * onto a 24x24 viewport, and OgIconView draws the result through Material Icon. Tint, size and
 * stroke width default to the entry's own values.
 */
package ch.offgrid.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Filled triangular direction arrow, built once on first use. */
val DirectionArrow: ImageVector by lazy {
    // The path runs from the tip at (12,3) to (17.5,18), in to (12,15), out to (6.5,18) and back,
    // so the arrow points up.
    ImageVector.Builder(
        name = "arrow",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        addPath(
            pathData = PathParser().parsePathString("M12 3l5.5 15L12 15l-5.5 3z").toNodes(),
            fill = SolidColor(Color.Black),
        )
    }.build()
}

/**
 * Draws a full circle as two half-circle arcs, since one arc cannot end where it starts. For
 * example, circle(12f, 12f, 6f) moves to (6,12), arcs 12 units right, then 12 units back.
 */
internal fun circle(
    cx: Float,
    cy: Float,
    r: Float,
) = "M${cx - r} $cy a$r $r 0 1 0 ${2 * r} 0 a$r $r 0 1 0 ${-2 * r} 0"

/**
 * Traces a rounded rectangle clockwise as a straight run plus a quarter arc per side. In rect(10f,
 * 2f, 4f, 20f, 2f) the horizontal runs have zero length, which makes Antenna a pill shape.
 */
internal fun rect(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    r: Float,
) = "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r $r" +
    "v${h - 2 * r}a$r $r 0 0 1 ${-r} $r" +
    "h${-(w - 2 * r)}a$r $r 0 0 1 ${-r} ${-r}" +
    "v${-(h - 2 * r)}a$r $r 0 0 1 $r ${-r}z"

/**
 * The app's icons on a 24x24 viewport, drawn as outlines [stroke] wide at [size]. The art is a plain
 * placeholder: one circle or rounded rectangle per icon, each of its own proportions.
 */
enum class OgIcon(private val path: String, val size: Dp = 20.dp, val stroke: Float = 2f) {
    Antenna(rect(10f, 2f, 4f, 20f, 2f)),
    Check(circle(12f, 12f, 6f)),
    Clock(circle(12f, 12f, 9f), size = 14.dp),
    Copy(rect(5f, 5f, 14f, 14f, 3f)),
    Download(rect(4f, 15f, 16f, 5f, 2f)),
    File(rect(6f, 3f, 12f, 18f, 2f)),
    Info(circle(12f, 12f, 4f)),
    Map(rect(3f, 6f, 18f, 12f, 2f)),
    Pin(circle(12f, 9f, 5f)),
    Plus(rect(8f, 8f, 8f, 8f, 1f)),
    Qr(rect(4f, 4f, 16f, 16f, 1f)),
    Refresh(circle(12f, 12f, 8f)),
    Send(rect(3f, 10f, 18f, 4f, 2f)),
    Settings(circle(12f, 12f, 7f)),
    Upload(rect(4f, 4f, 16f, 5f, 2f)),
    Users(circle(9f, 10f, 5f)),
    ;

    /**
     * Each call parses and builds a new vector. The stroke width is in viewport units, so 2f at
     * 20.dp draws about 1.67.dp wide.
     */
    fun vector(stroke: Float = this.stroke): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = stroke,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()
}

/** Renders the [icon] in [tint] at the icon's default size (or [size] override). */
@Composable
fun OgIconView(
    icon: OgIcon,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = icon.size,
    stroke: Float = icon.stroke,
) = Icon(
    imageVector = icon.vector(stroke),
    contentDescription = null,
    modifier = modifier.size(size),
    tint = tint,
)
