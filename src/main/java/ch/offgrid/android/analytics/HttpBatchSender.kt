package ch.offgrid.android.analytics

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The default [BatchSender]: POSTs the JSON body to the URL. A 2xx answer is delivered; a
 * network failure throws [IOException].
 */
object HttpBatchSender : BatchSender {
    private const val TIMEOUT_MS = 10_000

    @Throws(IOException::class)
    override fun send(url: String, body: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
            return conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }
}
