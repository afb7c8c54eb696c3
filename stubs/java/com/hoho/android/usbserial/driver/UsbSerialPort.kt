// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): one serial port of a USB device, with
// only the members the app calls. No instance exists here, since the stand-in prober finds no device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setRTS(value: Boolean)
    fun setDTR(value: Boolean)
    fun write(src: ByteArray, timeoutMs: Int)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
