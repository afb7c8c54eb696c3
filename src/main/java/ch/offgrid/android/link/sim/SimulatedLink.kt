/*
 * Implements Link over a SimulatedHeltec. find waits, then reports a fixed device only while
 * pluggedIn is set. open attaches to the device and returns a session whose incoming flow reads
 * the attached inbox, whose writes go to the device's receive, and whose close detaches it.
 */
package ch.offgrid.android.link.sim

import ch.offgrid.android.link.FoundDevice
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.LinkSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A [Link] backed by a [SimulatedHeltec] instead of real hardware.
 */
class SimulatedLink(val device: SimulatedHeltec) : Link {
    override val kind: LinkKind = LinkKind.SIMULATED

    /** [find] only reports a device while this holds. */
    @Volatile var pluggedIn = true

    override suspend fun find(): FoundDevice? {
        delay(400) // simulated probe delay
        return if (pluggedIn) FoundDevice(name = "ESP32", handle = null) else null
    }

    override suspend fun open(device: FoundDevice): LinkSession {
        delay(300)
        val inbox = this.device.attach()
        return object : LinkSession {
            override val incoming: Flow<ByteArray> = inbox.receiveAsFlow()
            override suspend fun write(bytes: ByteArray) = this@SimulatedLink.device.receive(bytes)
            override fun close() = this@SimulatedLink.device.detach()
        }
    }

    /**
     * Clears the flag before unplugging the device, so any later find returns null.
     */
    fun unplug() {
        pluggedIn = false
        device.unplug()
    }
}
