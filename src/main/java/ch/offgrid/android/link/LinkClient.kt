package ch.offgrid.android.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Speaks the link protocol over an already-open [LinkSession]: line framing, JSON codec,
 * request-id correlation, per-command timeouts and a one-command in-flight cap.
 * Unsolicited device events come out of [events].
 */
class LinkClient(
    private val session: LinkSession,
    scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    // Unlimited capacity means trySend from the reader never fails or suspends, so one slow event
    // consumer cannot stall response delivery.
    private val eventChannel = Channel<Incoming.Event>(Channel.UNLIMITED)
    private val closedSignal = CompletableDeferred<Throwable?>()
    private val framer = LineFramer()
    private val nextId = AtomicLong(1)
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<Incoming.Response>>()
    // The permit is held across both write and await, so the next call waits until the previous
    // response arrives or times out.
    private val inFlight = Semaphore(MAX_IN_FLIGHT)
    private val writeLock = Mutex()

    init {
        scope.launch {
            try {
                session.incoming.collect { bytes ->
                    for (line in framer.feed(bytes)) handle(line)
                }
                finish(null)
            } catch (e: Exception) {
                // Scope cancellation also lands here, so closed then completes with the
                // CancellationException.
                finish(e)
            }
        }
    }

    val events: ReceiveChannel<Incoming.Event> get() = eventChannel

    /** Completes when the link goes down, with the reason (null = clean close). */
    val closed: Deferred<Throwable?> get() = closedSignal

    private fun handle(line: FramedLine) {
        when (line) {
            is FramedLine.Noise -> log("noise: ${line.text.take(80)}")
            FramedLine.TooLong -> log("dropped line longer than 2048 bytes")
            is FramedLine.Json -> when (val msg = LinkCodec.decodeIncoming(line.text)) {
                null -> log("unparsable line: ${line.text.take(80)}")
                is Incoming.Event -> eventChannel.trySend(msg)
                is Incoming.Response -> {
                    val waiter = msg.id?.let { pending[it] }
                    if (waiter != null) waiter.complete(msg) else log("response without request: ${msg.error?.code}")
                }
            }
        }
    }

    private fun finish(cause: Throwable?) {
        // Both close() and the end of the reader reach this, so the second call must do nothing.
        if (closedSignal.isCompleted) return
        closedSignal.complete(cause)
        eventChannel.close()
        for (waiter in pending.values) waiter.completeExceptionally(LinkClosedException(cause))
    }

    /**
     * Sends one command and suspends until its response arrives, it times out, or the
     * link dies. Resolves to the handler's result; throws [LinkCommandException] on an
     * `ok:false` response.
     */
    @Throws(LinkTimeoutException::class)
    suspend fun call(cmd: String, args: JsonObject? = null, timeoutMs: Long = timeoutFor(cmd)): JsonObject =
        inFlight.withPermit {
            // finish only fails waiters already in pending, so a call after close would otherwise
            // wait out its whole timeout.
            if (closedSignal.isCompleted) throw LinkClosedException(closedSignal.getCompleted())
            val id = nextId.getAndIncrement()
            val waiter = CompletableDeferred<Incoming.Response>()
            // Registered before writing, so a response handled before await still completes this
            // waiter.
            pending[id] = waiter
            try {
                writeLock.withLock { session.write(LinkCodec.encodeRequest(id, cmd, args)) }
                // The timeout covers only the wait for the response, not the permit or the write.
                val response = withTimeoutOrNull(timeoutMs) { waiter.await() }
                    ?: throw LinkTimeoutException(cmd)
                if (response.ok) response.result
                else throw LinkCommandException(cmd, response.error ?: LinkError("E_INTERNAL", null, null))
            } finally {
                // Without removal, a timed-out id would stay in pending and its late reply would
                // still find a waiter.
                pending.remove(id)
            }
        }

    fun close() {
        session.close()
        finish(null)
    }

    companion object {
        /** Only one request may be in flight at a time. */
        const val MAX_IN_FLIGHT = 1

        /** Security and vault commands get the longer timeout. */
        fun timeoutFor(cmd: String): Long = when {
            // "sec.<anything>" or "pair.complete" gets 5000 ms; every other command gets 2000 ms.
            cmd.startsWith("sec.") || cmd in VAULT_COMMANDS -> 5_000L
            else -> 2_000L
        }

        private val VAULT_COMMANDS = setOf(
            "pair.complete",
            "contact.delete", "contact.rename", "id.set_name",
            "mesh.set", "radio.set", "lab.set", "led.set",
            "sys.factory_reset",
        )
    }
}
