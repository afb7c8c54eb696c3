/*
 * Sends the edited ignored-node list to the antenna through setLab, then empties the caller's node
 * input field.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState

import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.IgnoreEdit

internal suspend fun addIgnoredNode(
    app: AppContainer,
    edit: IgnoreEdit.Changed,
    nodeInput: MutableState<String>,
) {
    app.antenna.setLab(ignoreArgs(edit.nodes))
    // Cleared only after setLab returns.
    nodeInput.value = ""
}
