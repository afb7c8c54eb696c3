package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.ui.components.OgButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Der Knopf zum Anlegen, der die Anlage ueber [createGroup] in einer Coroutine startet.
 */
@Composable
internal fun NewGroupScreenFooter(
    nameValid: Boolean,
    selected: List<Long>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    app: AppContainer,
    nameState: MutableState<String>,
    nav: NavHostController,
    workingState: MutableState<Boolean>,
) {
    // Read during composition, so the button recomposes when createGroup resets the flag.
    val working = workingState.value
    // Working is set and the old error cleared before launching, so the button disables at once
    // and a second tap cannot start a parallel creation.
    OgButton(
        label = "Gruppe erstellen",
        onClick = {
            workingState.value = true
            errorState.value = null
            scope.launch {
                createGroup(app, selected, nameState, nav, errorState, workingState)
            }
        },
        // Nur mit gueltigem Namen, mindestens einem Mitglied und nicht waehrend einer laufenden Anlage.
        enabled = nameValid && selected.isNotEmpty() && !working,
    )
}
