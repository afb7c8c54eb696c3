package ch.offgrid.android.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Circular time-constant smoothing for the display heading. Each sample is
 * decomposed into sin/cos with an exponential moving average whose per-sample
 * weight follows the elapsed time against [timeConstantMs].
 *
 * The average phase is the atan2 of the EMAs; when their vector length drops
 * below a threshold (the headings balanced out, the phase is undefined), the
 * last value is held, or the raw sample used if there is none yet.
 */
class HeadingSmoother(private val timeConstantMs: Double = TIME_CONSTANT_MS) {

    private var sinAvg = 0.0
    private var cosAvg = 0.0
    private var lastAt: Long? = null
    var value: Double? = null
        private set

    fun update(heading: Double, atMs: Long): Double {
        // Averaging unit vectors avoids the wrap: 350° and 10° average to 0°, not 180°.
        val radians = Math.toRadians(heading)
        val previous = lastAt
        // The first sample after construction or reset seeds the averages without blending.
        if (previous == null) {
            sinAvg = sin(radians)
            cosAvg = cos(radians)
        } else {
            // Out-of-order timestamps clamp to 0, giving alpha 0, so that sample leaves the
            // average unchanged.
            val dtMs = (atMs - previous).coerceAtLeast(0)
            // dt = 200 ms with the default 200 ms constant gives alpha = 1 - e^-1 ≈ 0.63.
            val alpha = 1.0 - exp(-dtMs.toDouble() / timeConstantMs)
            sinAvg += alpha * (sin(radians) - sinAvg)
            cosAvg += alpha * (cos(radians) - cosAvg)
        }
        lastAt = atMs
        val length = hypot(sinAvg, cosAvg)
        // Below this length the averaged direction is undefined
        val result = if (length < 1e-6) {
            value ?: heading
        } else {
            Heading.normalize(Math.toDegrees(atan2(sinAvg, cosAvg)))
        }
        value = result
        return result
    }

    /**
     * The averages need no clearing: the next update sees lastAt null and overwrites them.
     */
    fun reset() {
        lastAt = null
        value = null
    }

    companion object {
        const val TIME_CONSTANT_MS = 200.0
    }
}
