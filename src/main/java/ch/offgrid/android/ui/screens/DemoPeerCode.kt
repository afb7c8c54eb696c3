package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer
import ch.offgrid.android.DemoData

/**
 * onCode runs only after newPeerCode returns; a failure skips it.
 */
internal suspend fun demoPeerCode(
    onCode: (String) -> Unit,
    app: AppContainer,
) {
    // Hands the code of a newly generated demo peer to the caller.
    onCode(DemoData(app).newPeerCode(DemoData.nextPeerName()))
}
