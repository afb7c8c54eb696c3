package ch.offgrid.android.domain

import kotlin.math.roundToInt

/**
 * Pure navigation geometry: normalization, signed/unwrapped deltas, relative
 * bearings and direction sectors.
 */
object Heading {

    /** Normalize to [0, 360); -0.0 becomes 0.0. */
    fun normalize(deg: Double): Double {
        // Kotlin's % keeps the dividend's sign: -90 % 360 is -90.
        var result = deg % 360.0
        if (result < 0) {
            result += 360.0
            // A tiny negative such as -1e-15 plus 360 rounds to 360.0, which would break the upper
            // bound.
            if (result >= 360.0) result = 0.0
        } else {
            // Adding 0.0 turns -0.0 into +0.0; -0.0 < 0 is false, so it lands here.
            result += 0.0
        }
        return result
    }

    /** Signed shortest turn from [from] to [to]: negative = left, result in [-180, 180). */
    fun shortestDelta(from: Double, to: Double): Double {
        val delta = normalize(to - from)
        // Exactly 180 maps to -180, keeping the range half-open.
        return if (delta >= 180.0) delta - 360.0 else delta
    }

    /** Continuous unwrap: shortest equivalent of [target] near [continuous]. */
    fun unwrap(continuous: Double, target: Double): Double =
        continuous + shortestDelta(from = continuous, to = target)

    /** Target bearing relative to the user's heading: where to turn, 0 = straight ahead. */
    fun relative(bearing: Double, heading: Double): Double = normalize(bearing - heading)

    /** North-relative sector index 0..7; 0 = N, 2 = E, 4 = S, 6 = W. */
    fun sector(deg: Double): Int = (normalize(deg) / 45.0).roundToInt() % 8

    /**
     * Sector hysteresis: keep the [previous] sector while [deg] stays
     * within 22.5° + [margin] of the previous sector's center, so a value
     * oscillating around a sector boundary doesn't flip the pointed name.
     */
    fun stickySector(deg: Double, previous: Int?, margin: Double = 8.0): Int {
        return if (previous != null &&
            kotlin.math.abs(shortestDelta(previous * 45.0, deg)) <= margin + 22.5) {
            previous
        } else {
            sector(deg)
        }
    }

    private val RELATIVE = listOf(
        "geradeaus", "schräg rechts vorne", "rechts", "schräg rechts hinten",
        "hinter dir", "schräg links hinten", "links", "schräg links vorne",
    )

    /** German name of a [relative] bearing sector: "geradeaus", "links", … */
    fun relativeName(sector: Int): String = RELATIVE[sector.mod(8)]
}
