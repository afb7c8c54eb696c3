package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.ui.Routes

/**
 * Die eigentliche Anlage der Gruppe, hinter dem Knopf.
 *
 * Bei Erfolg geht es direkt in den neuen Chat; bei einem Fehler wird eine Meldung
 * gesetzt. Danach ist die Anlage in jedem Fall beendet.
 */
internal suspend fun createGroup(
    app: AppContainer,
    selected: List<Long>,
    nameState: MutableState<String>,
    nav: NavHostController,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>,
) {
    // The name is read when this coroutine runs, not when the button was pressed.
    val result = app.messaging.createGroup(
        name = nameState.value,
        contactIds = selected,
    )
    // Only LinkClosedException and the two link error codes get their own text; any other code or
    // exception falls back to the generic message.
    result
        .onSuccess { groupId ->
            // Direkt in den neuen Chat.
            nav.navigate(Routes.group(groupId)) {
                // Das Formular aus dem Rueckstapel nehmen; zurueck geht es zur Kontaktliste.
                popUpTo("kontakte")
            }
        }
        .onFailure { throwable ->
            val message = when (throwable) {
                is LinkClosedException ->
                    // Die Gruppe entsteht auf der Antenne, also braucht es die Verbindung schon jetzt.
                    "Antenne nicht verbunden. Gruppen werden auf der Antenne angelegt."
                is LinkCommandException -> when (throwable.error.code) {
                    // Eine Firmware, die noch keine Gruppen kennt.
                    "E_UNKNOWN_CMD" ->
                        "Diese Antennen-Firmware kennt noch keine Gruppen."
                    // Kein freier Gruppenplatz mehr auf der Antenne.
                    "E_STORAGE_FULL" ->
                        "Die Antenne hat keinen freien Gruppenplatz mehr. Lösche zuerst eine Gruppe."
                    else -> "Die Gruppe konnte nicht erstellt werden."
                }
                else -> "Die Gruppe konnte nicht erstellt werden."
            }
            // The error is only set here; the footer clears it before each new attempt.
            errorState.value = message
        }
    // Reset after both outcomes so the button is enabled again; on success this runs after the
    // navigate call.
    workingState.value = false
}
