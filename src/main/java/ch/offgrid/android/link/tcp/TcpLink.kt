package ch.offgrid.android.link.tcp

import ch.offgrid.android.link.FoundDevice
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.LinkOpenException
import ch.offgrid.android.link.LinkSession
import ch.offgrid.android.link.OpenError
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Link transport over a plain TCP connection to a bridge endpoint.
 *
 * Reports [LinkKind.USB] unless another kind is given. [find] is just a reachability probe to the
 * endpoint.
 */
class TcpLink(
    private val host: String,
    private val port: Int,
    override val kind: LinkKind = LinkKind.USB,
    private val connectTimeoutMs: Int = 2000,
) : Link {

    override suspend fun find(): FoundDevice? = withContext(Dispatchers.IO) {
        try {
            // The probe connection is closed at once. Any IOException, including a timeout, means
            // no device.
            Socket().use { it.connect(InetSocketAddress(host, port), connectTimeoutMs) }
            FoundDevice("TCP $host:$port", host to port)
        } catch (e: IOException) {
            null
        }
    }

    override suspend fun open(device: FoundDevice): LinkSession = withContext(Dispatchers.IO) {
        val socket = Socket()
        try {
            // Small frames go out at once instead of being held back and batched.
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
        } catch (e: IOException) {
            // Close the unconnected socket so a failed open does not leak it.
            runCatching { socket.close() }
            throw LinkOpenException(OpenError.OPEN_FAILED, e.message)
        }
        TcpSession(socket)
    }

    private class TcpSession(private val socket: Socket) : LinkSession {

        /**
         * Owns the socket: the read loop lives exactly as long as a collector is attached, and closing
         * the [incoming][LinkSession.incoming] flow closes the socket with it. A read failure or a
         * clean EOF closes the flow with an exception.
         */
        override val incoming: Flow<ByteArray> = callbackFlow {
            val reader = launch(Dispatchers.IO) {
                val buffer = ByteArray(4096)
                val input = socket.getInputStream()
                try {
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // The buffer is reused by the next read, so each chunk is copied to just
                        // its n bytes before it is sent.
                        if (n > 0) send(buffer.copyOf(n))
                    }
                    // A clean EOF is reported as an error, so collectors treat a closed bridge as
                    // a lost link.
                    close(IOException("bridge closed the connection"))
                } catch (e: IOException) {
                    close(e)
                }
            }
            awaitClose {
                // Cancelling the reader does not unblock a pending read; closing the socket makes
                // that read throw, which ends the loop.
                reader.cancel()
                runCatching { socket.close() }
            }
        }.flowOn(Dispatchers.IO)

        override suspend fun write(bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
        }

        override fun close() {
            runCatching { socket.close() }
        }
    }
}
