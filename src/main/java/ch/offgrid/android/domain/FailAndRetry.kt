package ch.offgrid.android.domain

import kotlinx.coroutines.delay

/** Wartet bis [retryAt] und verbindet neu, falls der Fehler dann noch RATE_LIMITED ist. */
internal suspend fun failAndRetry(retryAt: Long, manager: AntennaManager) {
    // A retryAt that has already passed clamps to zero, so the check runs immediately.
    delay((retryAt - manager.now()).coerceAtLeast(0L))
    if (manager.state.value.error == AntennaError.RATE_LIMITED) manager.connect()
}
