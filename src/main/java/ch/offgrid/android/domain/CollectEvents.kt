package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient

/** Verarbeitet eintreffende Gerätenachrichten, bis der Kanal geschlossen wird. */
internal suspend fun collectEvents(client: LinkClient, manager: AntennaManager) {
    // One event at a time: handleEvent finishes before the next one is taken.
    for (event in client.events) manager.handleEvent(event)
}
