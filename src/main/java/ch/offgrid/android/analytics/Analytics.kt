package ch.offgrid.android.analytics

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.collections.ArrayDeque

/**
 * Minimal PostHog capture client: only specific, named events sent in small batches.
 * [enabled] is false for a blank key, and then nothing is ever queued or sent.
 *
 * The distinct id comes from [distinctId] and networking goes through an injectable [sender].
 *
 * Events queue in memory and go out a short while after the last one, coalesced into a single
 * batch request. Failed batches are kept for the next flush; the queue is bounded, oldest events
 * first out.
 */
class Analytics(
    private val apiKey: String,
    private val scope: CoroutineScope,
    private val distinctId: () -> String,
    private val sender: BatchSender = HttpBatchSender,
    private val host: String = EU_HOST,
    private val flushDelayMs: Long = FLUSH_DELAY_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    val enabled: Boolean = apiKey.isNotBlank()

    private val queue = ArrayDeque<Queued>()
    private val flushMutex = Mutex()
    private var flushJob: Job? = null

    /**
     * Queues [event] and re-arms the flush timer so a burst of events becomes one POST after
     * [flushDelayMs] of quiet. No-op when analytics is disabled.
     */
    fun track(event: AnalyticsEvent) {
        if (!enabled) return
        synchronized(queue) {
            queue.addLast(Queued(event, clock()))
            // The cap evicts from the front, so the 201st queued event drops the oldest one rather
            // than the new one.
            while (queue.size > MAX_QUEUE) queue.removeFirst()
        }
        // Cancelling the pending job restarts the quiet period: three events 500 ms apart produce
        // one send 2 s after the last. A flush already running is not cancelled, so its delivered
        // events still leave the queue.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(flushDelayMs)
            withContext(NonCancellable) { flush() }
        }
    }

    /**
     * Posts everything currently queued as one batch. On failure the events stay queued for the
     * next attempt; on success exactly the delivered events are removed, so anything queued while
     * the request was in flight survives. No-op when disabled or empty. Serialized by a mutex.
     */
    suspend fun flush() {
        flushMutex.withLock {
            if (!enabled) return
            // The queue is copied under its lock so track() can keep appending while the request
            // is in flight.
            val snapshot = synchronized(queue) { queue.toList() }
            if (snapshot.isEmpty()) return
            val payload = batchBody(
                apiKey = apiKey,
                distinctId = distinctId(),
                events = snapshot.map { it.event to it.at },
            )
            val ok = withContext(Dispatchers.IO) {
                // A thrown exception counts as failure, so the events stay queued for the next
                // flush.
                runCatching { sender.send("$host/batch/", payload) }.getOrDefault(false)
            }
            // Removes only as many events from the front as were sent; events added during the
            // request sit behind them and remain.
            if (ok) synchronized(queue) { repeat(snapshot.size) { queue.removeFirstOrNull() } }
        }
    }

    /**
     * The timestamp is taken from clock when the event is queued, not when it is sent, so retries
     * keep the original time.
     */
    private data class Queued(val event: AnalyticsEvent, val at: Long)

    companion object {
        /** PostHog EU cloud host. */
        const val EU_HOST = "https://eu.i.posthog.com"

        /** Quiet period after the last event before the batch is sent. */
        const val FLUSH_DELAY_MS = 2_000L

        /** Cap so a pathological burst can't grow the queue without bound. */
        const val MAX_QUEUE = 200

        /** Reported as the `platform` property on every event. */
        const val PLATFORM = "android"

        /**
         * The PostHog `/batch/` request body: the project key plus one `batch` entry per event.
         */
        fun batchBody(apiKey: String, distinctId: String, events: List<Pair<AnalyticsEvent, Long>>): String =
            buildJsonObject {
                put("api_key", apiKey)
                putJsonArray("batch") {
                    for ((event, at) in events) {
                        add(
                            buildJsonObject {
                                put("event", event.name)
                                // This is ISO-8601 in UTC; for example, 0 becomes
                                // "1970-01-01T00:00:00Z".
                                put("timestamp", Instant.ofEpochMilli(at).toString())
                                put("distinct_id", distinctId)
                                put("properties", properties(event))
                            },
                        )
                    }
                }
            }.toString()

        /**
         * Per-event PostHog properties. `$process_person_profile=false` (anonymous events only, no
         * person profiles); `$geoip_disable=true` asks PostHog not to geolocate the event.
         */
        fun properties(event: AnalyticsEvent): JsonObject = buildJsonObject {
            // The backslash stops Kotlin from treating the dollar sign as a template, so the key
            // is sent with a literal dollar sign.
            put("\$process_person_profile", false)
            put("\$geoip_disable", true)
            put("\$lib", "offgrid-android")
            put("platform", PLATFORM)
            // ScreenViewed is the only event that adds a property of its own.
            if (event is AnalyticsEvent.ScreenViewed) put("screen", event.screen.pattern)
        }
    }
}
