package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.IgnoreEdit

internal class ClearIgnoredNodesUpdate(
    private val app: AppContainer,
    private val edit: IgnoreEdit,
    private val nodeInput: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Caller must pass IgnoreEdit.Changed, otherwise this cast throws.
        app.antenna.setLab(ignoreArgs((edit as IgnoreEdit.Changed).nodes))
        // Cleared only after setLab returns.
        nodeInput.value = ""
    }
}
