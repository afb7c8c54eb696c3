/*
 * Tests TcpLink against a TCP bridge on loopback that this test runs on plain threads. find probes
 * by connecting once and closing, and open makes a second connection that LinkClient then drives.
 * The cases cover one request answered through the bridge, find returning null once nothing
 * listens, and the client's closed result once the bridge hangs up.
 */
package ch.offgrid.android.link.tcp

import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkCodec
import ch.offgrid.android.link.LinkKind
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TcpLinkTest {
    @Test fun callsThroughALocalBridge() = runBlocking {
        // Port 0 takes any free port, and the loopback address keeps the bridge local to this
        // machine.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The bridge: answers every request line with its id; the find probe just connects and closes.
        val bridge = thread {
            while (true) {
                // accept throws once the server socket is closed, which ends the loop so
                // bridge.join can return.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread {
                    s.use {
                        val out = it.getOutputStream()
                        // A non-JSON banner line is sent before any reply, so the client has to
                        // skip it.
                        out.write("booting...\n".toByteArray())
                        it.getInputStream().bufferedReader().lineSequence().forEach { line ->
                            val req = LinkCodec.decodeRequest(line) ?: return@forEach
                            out.write(LinkCodec.encodeResponseOk(req.id, buildJsonObject { put("echo", req.cmd) }))
                            out.flush()
                        }
                    }
                }
            }
        }
        val link = TcpLink("127.0.0.1", server.localPort)
        // TcpLink reports its kind as USB.
        assertEquals(LinkKind.USB, link.kind)
        // This probe connection is answered and closed by its own bridge thread.
        val device = link.find()!!
        assertEquals("TCP 127.0.0.1:${server.localPort}", device.label)
        val scope = CoroutineScope(Dispatchers.IO)
        val client = LinkClient(link.open(device), scope)
        assertEquals(buildJsonObject { put("echo", "sys.hello") }, client.call("sys.hello"))
        // The order matters: the client is closed, then the server to end the accept loop, and the
        // scope is cancelled before the join.
        client.close()
        server.close()
        scope.cancel()
        bridge.join()
        // No one listens any more, so find gives null after its 500 ms connect timeout.
        assertNull(TcpLink("127.0.0.1", server.localPort, connectTimeoutMs = 500).find())
    }

    @Test fun closedBridgeEndsTheLink() = runBlocking {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread {
            server.accept().close() // the find probe
            // The second connection, made by open, sends one event and then closes.
            server.accept().use { it.getOutputStream().write("{\"evt\":\"x\"}\n".toByteArray()) }
        }
        val link = TcpLink("127.0.0.1", server.localPort)
        val scope = CoroutineScope(Dispatchers.IO)
        val client = LinkClient(link.open(link.find() ?: error("no bridge")), scope)
        assertEquals("x", client.events.receive().name)
        // closed completes with a value that is an IOException once the bridge has closed the
        // connection.
        assertTrue(client.closed.await() is java.io.IOException)
        scope.cancel()
        server.close()
    }
}
