package ch.offgrid.android.domain

/** See [flushOnStatus]: one [flushQueue] pass per updated status. */
internal suspend fun Messaging.flushOnStatusUpdated() {
    // Runs a single pass per notification; nothing here loops or retries.
    flushQueue()
}
