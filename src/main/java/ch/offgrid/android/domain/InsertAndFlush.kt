package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity

/**
 * Persist [entities] one by one, then run one [flushQueue] pass to drain
 * what the antenna will take.
 */
internal suspend fun Messaging.insertAndFlush(entities: List<MessageEntity>) {
    entities.forEach { db.messages().insert(it) }
    // Runs once after all inserts, so the whole batch is in one pass.
    flushQueue()
}
