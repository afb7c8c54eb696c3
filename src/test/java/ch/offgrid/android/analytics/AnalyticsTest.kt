/*
 * Tests Analytics end to end against an in-process HTTP server on a free loopback port, whose
 * handler records each posted body in a queue. A volatile status sets the reply code and an
 * optional latch can hold a request open, so tests can model failing and slow deliveries. Each
 * test tracks events, takes bodies from the queue with timeouts and parses the batch JSON to check
 * event order, properties and ids.
 */
package ch.offgrid.android.analytics

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** Analytics through the real HttpBatchSender against a local HTTP server. */
class AnalyticsTest {
    /**
     * Filled on server handler threads and drained by timed polls, so a missing post shows up as
     * null rather than a hang.
     */
    private val bodies = LinkedBlockingQueue<String>()
    /**
     * Volatile because tests write it while handler threads read it.
     */
    @Volatile private var status = 200
    @Volatile private var held: CountDownLatch? = null
    private lateinit var server: HttpServer
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; analytics() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/batch/") { ex ->
            bodies.add(ex.requestBody.readBytes().decodeToString())
            // When set, the handler blocks for up to 5 seconds after recording the body, keeping
            // the client's request in flight until countDown.
            held?.await(5, TimeUnit.SECONDS)
            // A length of -1 sends the headers with no response body.
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() {
        // Cancelling the scope stops any pending flush timer before the server goes away.
        scope.cancel()
        server.stop(0)
    }

    /**
     * The 200 ms delay lets a quick burst of track calls gather into one batch before the timer
     * flushes.
     */
    private fun analytics(key: String = "phc_test", flushDelayMs: Long = 200) = Analytics(
        key, scope, distinctId = { "anon-1" },
        host = "http://127.0.0.1:${server.address.port}", flushDelayMs = flushDelayMs,
    )

    private fun events(body: String) =
        Json.parseToJsonElement(body).jsonObject["batch"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun burstOfEventsGoesOutAsOneBatch() {
        val a = analytics()
        a.track(AnalyticsEvent.AppOpened)
        a.track(AnalyticsEvent.ScreenViewed(Screen.fromRoute("chat/{contactId}")!!))
        a.track(AnalyticsEvent.MessageSent)

        val body = bodies.poll(5, TimeUnit.SECONDS)!!
        val batch = events(body)
        assertEquals(listOf("app_opened", "screen_viewed", "message_sent"), batch.map { it["event"]!!.jsonPrimitive.content })
        assertEquals("chat/{contactId}", batch[1]["properties"]!!.jsonObject["screen"]!!.jsonPrimitive.content)
        assertEquals("anon-1", batch[0]["distinct_id"]!!.jsonPrimitive.content)
        assertEquals("phc_test", Json.parseToJsonElement(body).jsonObject["api_key"]!!.jsonPrimitive.content)
        // Delivered events leave the queue: a further flush posts nothing.
        runBlocking { a.flush() }
        assertNull(bodies.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun eventTrackedDuringARequestIsSentAloneAfterIt() {
        val a = analytics()
        held = CountDownLatch(1)
        a.track(AnalyticsEvent.AppOpened)
        // The body is queued before the handler blocks, so this batch is readable while its
        // request is still open.
        assertEquals(1, events(bodies.poll(5, TimeUnit.SECONDS)!!).size)
        // The first batch is still in flight when the next event comes.
        a.track(AnalyticsEvent.MessageSent)
        held!!.countDown()
        val next = events(bodies.poll(5, TimeUnit.SECONDS)!!)
        assertEquals(listOf("message_sent"), next.map { it["event"]!!.jsonPrimitive.content })
    }

    @Test
    fun failedBatchIsKeptForTheNextFlush() = runBlocking {
        // The timer never fires here; flush is called by hand.
        val a = analytics(flushDelayMs = 60_000)
        status = 500
        a.track(AnalyticsEvent.PairingStarted)
        a.flush()
        assertEquals(1, events(bodies.take()).size)

        status = 200
        a.track(AnalyticsEvent.PairingCompleted)
        a.flush()
        // The failed event is sent again, ahead of the new one, in the same batch.
        assertEquals(listOf("pairing_started", "pairing_completed"), events(bodies.take()).map { it["event"]!!.jsonPrimitive.content })
    }

    @Test
    fun blankKeySendsNothing() = runBlocking {
        val a = analytics(key = "", flushDelayMs = 0)
        a.track(AnalyticsEvent.AppOpened)
        a.flush()
        // No body arrives within 400 ms, even though flush was called and the zero delay would let
        // the timer fire at once.
        assertNull(bodies.poll(400, TimeUnit.MILLISECONDS))
    }
}
