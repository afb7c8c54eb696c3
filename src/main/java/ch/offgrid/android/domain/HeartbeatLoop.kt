package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient

/** Hält den Herzschlag zur Antenne aufrecht. */
internal suspend fun heartbeatLoop(manager: AntennaManager, client: LinkClient) {
    // Pure delegation. It returns only when manager.heartbeat returns.
    manager.heartbeat(client)
}
