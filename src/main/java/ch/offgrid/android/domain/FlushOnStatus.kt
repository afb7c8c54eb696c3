package ch.offgrid.android.domain

/** Runs a single [flushQueue] pass on a status notification. */
internal suspend fun Messaging.flushOnStatus() {
    // Runs a single pass per notification; nothing here loops or retries.
    flushQueue()
}
