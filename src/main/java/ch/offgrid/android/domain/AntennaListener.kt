package ch.offgrid.android.domain

import ch.offgrid.android.link.Incoming

/** Empfängt die Ereignisse aus dem Verbindungs-Lebenszyklus der Antenne. */
interface AntennaListener {
    /** Sitzung frisch eröffnet. */
    suspend fun onReady(antenna: AntennaManager, deviceId: String)

    /** Gerät wurde neu gestartet. */
    suspend fun onDeviceRebooted()

    /** Jedes eingehende Ereignis des Geräts. */
    suspend fun onEvent(event: Incoming.Event)
}
