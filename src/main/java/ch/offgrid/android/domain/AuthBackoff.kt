package ch.offgrid.android.domain

import kotlin.math.min

/**
 * Per-device backoff for failed reconnect authentication. The first failures run
 * unchecked, then each further attempt waits an exponentially growing delay, capped at
 * [MAX_MS].
 */
object AuthBackoff {
    const val MAX_MS = 60_000L
    /** 2000 ms · 2^(failures-3) for failures ≥ 3, capped at MAX_MS; 0 below three failures. */
    fun delayAfter(failures: Int): Long =
        if (failures < 3) 0L else min(MAX_MS, 2_000L shl (failures - 3).coerceAtMost(5))

    /** An already elapsed gate is pushed out by a delay grown from [rateLimited]. */
    fun retryAt(now: Long, failures: Int, lastFailureAt: Long, rateLimited: Int): Long {
        val gate = lastFailureAt + delayAfter(failures)
        // For an elapsed gate, rateLimited 1 gives 2 s and 3 gives 8 s. From 6 on, the shift stops
        // at 64 s, which is clipped to 60 s.
        return if (gate <= now)
            now + min(MAX_MS, 2_000L shl (rateLimited - 1).coerceIn(0, 5))
        else gate
    }
}
