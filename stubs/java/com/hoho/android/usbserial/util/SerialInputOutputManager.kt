// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): the reader that hands a port's incoming
// bytes to a listener. The stand-in has no device and so no bytes: start and stop do nothing.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    fun start() {}

    fun stop() {}
}
