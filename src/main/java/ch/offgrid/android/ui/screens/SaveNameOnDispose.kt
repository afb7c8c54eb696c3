/*
 * Implements Compose's disposable effect result so that disposing the effect calls saveName with
 * the stored app, name, error flag and settings.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.offgrid.android.AppContainer

/** Save the name when the effect leaves the composition. */
class SaveNameOnDispose(
    private val app: AppContainer,
    private val name: MutableState<String?>,
    private val nameError: MutableState<Boolean>,
    private val settings: State<Map<String, String>>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State holders themselves are passed, not snapshots, so saveName sees their values as
        // of dispose time.
        saveName(app, name, nameError, settings)
    }
}
