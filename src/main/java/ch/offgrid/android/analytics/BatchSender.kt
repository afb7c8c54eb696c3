package ch.offgrid.android.analytics

import java.io.IOException

/**
 * The seam between [Analytics] and the network: given the full URL and a JSON request body, send
 * it and report whether it was delivered. Injectable so the client can be used without the
 * network; the default implementation is [HttpBatchSender].
 */
fun interface BatchSender {
    /**
     * Analytics catches a throw like this and treats it as false, so the batch stays queued.
     */
    @Throws(IOException::class)
    fun send(url: String, body: String): Boolean
}
