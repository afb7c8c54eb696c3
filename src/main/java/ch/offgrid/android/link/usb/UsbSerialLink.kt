/*
 * Connects to a USB serial adapter and exposes it through the Link and LinkSession interfaces.
 * find probes attached devices on the IO dispatcher and wraps the first matching driver as the
 * device handle. open expects that handle, asks for USB permission through a one-shot broadcast
 * when it is missing, then opens the driver's first port at baudRate with 8 data bits, one stop
 * bit and no parity. The returned session owns the port: incoming runs a background reader while
 * it is collected, write sends with a fixed timeout, and close releases the port.
 */
package ch.offgrid.android.link.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import ch.offgrid.android.link.FoundDevice
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.LinkOpenException
import ch.offgrid.android.link.LinkSession
import ch.offgrid.android.link.OpenError

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * USB serial transport, built on `usb-serial-for-android`. Picks the first USB-serial
 * device found, requests permission if needed, opens it at the configured baud rate, and
 * streams the bytes read off the serial port.
 */
class UsbSerialLink(
    private val context: Context,
    private val baudRate: Int = 115200,
) : Link {

    override val kind: LinkKind = LinkKind.USB

    private val usb: UsbManager = context.getSystemService(UsbManager::class.java)

    /**
     * Returns null when no attached device matches a known USB-serial driver; when several match,
     * only the first in prober order is used.
     */
    override suspend fun find(): FoundDevice? = withContext(Dispatchers.IO) {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        val driver = drivers.firstOrNull() ?: return@withContext null
        FoundDevice(name = labelFor(driver.device), handle = driver)
    }

    override suspend fun open(device: FoundDevice): LinkSession {
        // The handle must be the driver object that find produced; a null handle or any other type
        // is reported as NO_DEVICE.
        val driver = device.handle as? UsbSerialDriver
            ?: throw LinkOpenException(OpenError.NO_DEVICE)
        // Permission is settled before moving to the IO dispatcher, because the request suspends
        // until a broadcast replies.
        if (!usb.hasPermission(driver.device)) {
            val granted = requestPermission(driver.device)
            if (!granted) throw LinkOpenException(OpenError.PERMISSION_DENIED)
        }
        return withContext(Dispatchers.IO) {
            val connection = usb.openDevice(driver.device)
                ?: throw LinkOpenException(OpenError.OPEN_FAILED)
            val port = driver.ports.firstOrNull()
                ?: throw LinkOpenException(OpenError.OPEN_FAILED)
            // If open or setParameters throws, the port is closed before rethrowing so a
            // half-opened port is not left behind; any error from that close is dropped, so the
            // original message is the one reported.
            try {
                port.open(connection)
                port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                // Leave RTS/DTR deasserted; failures here are ignored.
                runCatching { port.setRTS(false); port.setDTR(false) }
            } catch (e: Exception) {
                runCatching { port.close() }
                throw LinkOpenException(OpenError.OPEN_FAILED, e.message)
            }
            UsbSession(port)
        }
    }

    /**
     * Resumes with the granted flag from the reply broadcast. The receiver is registered before
     * usb.requestPermission so the reply cannot arrive unheard, and it is unregistered on the
     * first matching broadcast or on cancellation.
     */
    private suspend fun requestPermission(device: UsbDevice): Boolean = suspendCancellableCoroutine { cont ->
        val action = "${context.packageName}.USB_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != action) return
                runCatching { context.unregisterReceiver(this) }
                // The isActive check keeps a reply that arrives after cancellation from resuming
                // the continuation.
                if (cont.isActive) cont.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
        // From API 31, a PendingIntent must declare its mutability; a mutable one lets the system
        // add EXTRA_PERMISSION_GRANTED to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // setPackage limits the broadcast to this app, so it reaches the receiver that was
        // registered as not exported.
        val pending = PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags)
        usb.requestPermission(device, pending)
    }

    /**
     * Known vendor IDs map to fixed labels; any other device uses its reported product name, or
     * "USB-Serial" when that name is null.
     */
    private fun labelFor(device: UsbDevice): String = when (device.vendorId) {
        VENDOR_SILABS -> "CP2102"
        VENDOR_ESPRESSIF -> "ESP32-S3"
        else -> device.productName ?: "USB-Serial"
    }

    private companion object {
        const val VENDOR_SILABS = 0x10C4
        const val VENDOR_ESPRESSIF = 0x303A
        const val WRITE_TIMEOUT_MS = 1_000
    }

    private class UsbSession(private val port: UsbSerialPort) : LinkSession {

        /**
         * Each collection starts its own SerialInputOutputManager on the same port. A reader error
         * closes the flow with that exception, and ending collection stops the manager through
         * awaitClose.
         */
        override val incoming: Flow<ByteArray> = callbackFlow {
            val io = SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
                override fun onNewData(data: ByteArray) {
                    trySend(data)
                }

                override fun onRunError(e: Exception) {
                    close(e)
                }
            })
            io.start()
            awaitClose { io.stop() }
        }.flowOn(Dispatchers.IO)

        /**
         * Runs on an IO thread and waits at most WRITE_TIMEOUT_MS (1,000 ms); exceptions from
         * port.write reach the caller.
         */
        override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
            port.write(bytes, WRITE_TIMEOUT_MS)
            Unit
        }

        /**
         * Errors while closing are discarded, so close never throws.
         */
        override fun close() {
            runCatching { port.close() }
        }
    }
}
