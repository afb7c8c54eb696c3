package ch.offgrid.android.link

import android.content.Context
import ch.offgrid.android.link.usb.UsbSerialLink

/** The hardware link: a USB serial link. */
fun hardwareLink(context: Context): Link = UsbSerialLink(context)
