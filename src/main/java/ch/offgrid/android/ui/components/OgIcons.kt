package ch.offgrid.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Filled triangular direction arrow, built once on first use. */
val DirectionArrow: ImageVector by lazy {
    // Path coordinates use the 24x24 viewport, drawn at 24dp by default.
    ImageVector.Builder(
        name = "arrow",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Tip at (12,3), base corners at (17.5,18) and (6.5,18), with the notch at (12,15).
        addPath(
            pathData = PathParser().parsePathString("M12 3l5.5 15L12 15l-5.5 3z").toNodes(),
            fill = SolidColor(Color.Black),
        )
    }.build()
}

/**
 * Uses two half-circle arcs because a single arc ending at its own start draws nothing. For
 * example, circle(12f, 12f, 4f) starts at (8.0, 12.0).
 */
internal fun circle(
    cx: Float,
    cy: Float,
    r: Float,
) = "M${cx - r} $cy a$r $r 0 1 0 ${2 * r} 0 a$r $r 0 1 0 ${-2 * r} 0"

/**
 * Traced clockwise from the top edge. If r exceeds half of w or h, the straight segments become
 * negative.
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
