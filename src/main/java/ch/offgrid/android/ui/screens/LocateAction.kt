package ch.offgrid.android.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import ch.offgrid.android.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holds the dependencies so the OgButton `onClick` param stays the same across
// recompositions while they do not change.
internal class LocateAction(
    private val app: AppContainer,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * Each click runs locate with the captured dependencies; a new instance appears only when the
     * remember keys change.
     */
    override fun invoke() = locate(app, permission, scope)
}

/** Re-locate: permission known → run; permission missing → ask first (the result then locates). */
internal fun locate(
    app: AppContainer,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
) {
    if (app.location.needsPermission()) {
        permission.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    } else {
        scope.launch { app.location.locate() }
    }
}
