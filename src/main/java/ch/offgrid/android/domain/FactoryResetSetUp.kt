package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient
import kotlinx.coroutines.CompletableDeferred

/** Richtet die Antenne nach dem Zurücksetzen neu ein. */
internal suspend fun factoryResetSetUp(
    manager: AntennaManager,
    client: LinkClient,
    boot: CompletableDeferred<Unit>,
) {
    // Pure delegation: client and boot go unchanged to setUpAfterReset.
    manager.setUpAfterReset(client, boot)
}
