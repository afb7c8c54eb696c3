// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves. It stands for
// a USB serial device: plain, no device is ever attached, so findAllDrivers finds none and the USB link
// reports "no device".
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

/** Looks for USB serial devices; this stand-in finds none. */
class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> = emptyList()

    companion object {
        @JvmStatic fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
