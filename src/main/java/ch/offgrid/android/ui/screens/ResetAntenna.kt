/*
 * Runs an antenna reset through the app's messaging, then passes the result and three Compose
 * states to resetFinished in a new coroutine on the caller's scope.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.ResetResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reset the antenna, then report the outcome on the given scope. */
internal suspend fun resetAntenna(
    app: AppContainer,
    scope: CoroutineScope,
    resetting: MutableState<Boolean>,
    resetDone: MutableState<String?>,
    resetError: MutableState<String?>,
) {
    val result: ResetResult = app.messaging.resetAntenna()
    // Launching here, not calling directly, runs resetFinished on the given scope, and this
    // function returns without waiting for it.
    scope.launch { resetFinished(result, resetting, resetDone, resetError) }
}
