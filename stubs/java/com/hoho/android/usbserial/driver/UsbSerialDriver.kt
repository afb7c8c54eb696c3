// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): the driver of one USB serial device.
// No instance exists here, since the stand-in prober finds no device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
