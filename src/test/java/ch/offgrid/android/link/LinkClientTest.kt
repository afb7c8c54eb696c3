/*
 * Drives LinkClient over an in-memory LinkSession that decodes each written request and pushes a
 * scripted reply into its incoming channel. The cases cover matching replies to calls by id,
 * events arriving between replies, error replies becoming LinkCommandException, the per-command
 * timeout, and closing the incoming stream failing both a waiting call and later calls. The
 * client's reader runs in backgroundScope, so it is cancelled when each test ends.
 */
package ch.offgrid.android.link

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LinkClientTest {
    /** A session whose device answers each written request through [reply]. */
    private class FakeSession(val reply: (Request) -> String?) : LinkSession {
        /**
         * The channel is unlimited, so the send in write never suspends. Tests can also push lines
         * into it directly.
         */
        val inbox = Channel<ByteArray>(Channel.UNLIMITED)
        override val incoming: Flow<ByteArray> = inbox.receiveAsFlow()
        override suspend fun write(bytes: ByteArray) {
            // The client's bytes are one request line with its terminator. trim removes the
            // newline before decoding, and !! makes a line that does not decode fail the test.
            val req = LinkCodec.decodeRequest(String(bytes).trim())!!
            // A null reply means the device stays silent, which is how timeouts and pending calls
            // are produced.
            reply(req)?.let { inbox.send(it.toByteArray()) }
        }
        override fun close() { inbox.close() }
    }

    @Test fun resultEventsAndErrorReplies() = runTest {
        val session = FakeSession { r ->
            when (r.cmd) {
                "sys.hello" -> "{\"evt\":\"sys.boot\",\"data\":{}}\n{\"id\":${r.id},\"ok\":true,\"result\":{\"proto\":\"1.0\"}}\n"
                else -> "{\"id\":${r.id},\"ok\":false,\"error\":{\"code\":\"E_LOCKED\",\"message\":\"locked\"}}\n"
            }
        }
        val client = LinkClient(session, backgroundScope)
        assertEquals(buildJsonObject { put("proto", "1.0") }, client.call("sys.hello"))
        // The event read before the reply is still waiting here, after the call has returned.
        assertEquals("sys.boot", client.events.receive().name)
        try {
            client.call("contact.list")
            fail()
        } catch (e: LinkCommandException) {
            assertEquals("E_LOCKED", e.error.code)
        }
    }

    @Test fun timeoutThenLateReplyIsIgnored() = runTest {
        var late: Request? = null
        // "slow" is recorded and never answered. Any other command gets a result whose n equals
        // its own request id.
        val session = FakeSession { r -> if (r.cmd == "slow") { late = r; null } else "{\"id\":${r.id},\"ok\":true,\"result\":{\"n\":${r.id}}}\n" }
        val client = LinkClient(session, backgroundScope)
        try {
            // Under runTest the timeout runs on virtual time, so the test does not really wait.
            client.call("slow")
            fail()
        } catch (e: LinkTimeoutException) {
            assertEquals("slow", e.cmd)
        }
        assertEquals(2_000L, LinkClient.timeoutFor("slow"))
        assertEquals(5_000L, LinkClient.timeoutFor("sec.unlock"))
        // The late answer to request 1 finds no waiter; the next call gets its own reply.
        session.inbox.send("{\"id\":${late!!.id},\"ok\":true,\"result\":{\"n\":99}}\n".toByteArray())
        assertEquals(buildJsonObject { put("n", 2) }, client.call("fast"))
    }

    @Test fun closeFailsPendingAndLaterCalls() = runTest {
        val session = FakeSession { null }
        val client = LinkClient(session, backgroundScope)
        // FakeSession never answers, so this call stays suspended until the link closes.
        val pending = launch {
            try { client.call("slow"); fail() } catch (e: LinkClosedException) { }
        }
        // Lets the launched call write its request and suspend before the stream is closed.
        testScheduler.runCurrent()
        // Ending the incoming flow is what the client treats as the link closing.
        session.inbox.close()
        pending.join()
        assertTrue(client.closed.isCompleted)
        // Once closed, a new call fails at once instead of waiting for a timeout.
        try { client.call("x"); fail() } catch (e: LinkClosedException) { }
    }
}
