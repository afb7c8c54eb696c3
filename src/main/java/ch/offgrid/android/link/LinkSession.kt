package ch.offgrid.android.link

import kotlinx.coroutines.flow.Flow

/** A single open byte session to the device. */
interface LinkSession {
    /** Writes outgoing bytes. */
    suspend fun write(bytes: ByteArray)
    /** Incoming raw byte chunks. */
    val incoming: Flow<ByteArray>
    /** Tears down the session. */
    fun close()
}
