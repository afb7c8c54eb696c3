package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

/** Locates once the location permission has been granted. */
suspend fun locateOnPermission(app: AppContainer) {
    // Suspends as long as locate() does, so it needs a coroutine.
    app.location.locate()
}
