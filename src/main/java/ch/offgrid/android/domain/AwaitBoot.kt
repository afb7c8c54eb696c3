package ch.offgrid.android.domain

import kotlinx.coroutines.CompletableDeferred

/** Wartet auf das Boot-Signal des Geräts nach dem Zurücksetzen. */
internal suspend fun awaitBoot(boot: CompletableDeferred<Unit>) {
    // There is no timeout here. It rethrows if boot completed exceptionally or was cancelled.
    boot.await()
}
