package ch.offgrid.android.domain

/** Schliesst die Antenne wieder zu. */
internal suspend fun callRelock(manager: AntennaManager) {
    // Pure delegation to relock. This wrapper adds no checks or state.
    manager.relock()
}
