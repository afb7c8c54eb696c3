package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.IgnoreEdit

internal suspend fun addIgnoredNode(
    app: AppContainer,
    edit: IgnoreEdit,
    nodeInput: MutableState<String>,
) {
    // Caller must pass IgnoreEdit.Changed, otherwise this cast throws.
    app.antenna.setLab(ignoreArgs((edit as IgnoreEdit.Changed).nodes))
    // Cleared only after setLab returns.
    nodeInput.value = ""
}
