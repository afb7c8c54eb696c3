package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

internal class RemoveIgnoredNodeUpdate(
    private val app: AppContainer,
    private val ignored: List<String>,
    private val id: String,
) {
    suspend operator fun invoke() {
        // List minus drops only the first matching id; duplicates stay ignored.
        app.antenna.setLab(ignoreArgs(ignored - id))
    }
}
