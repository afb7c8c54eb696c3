/*
 * Turns a finished antenna reset into settings-screen state. resetFinished always clears the busy
 * flag, then fills either the success message or the error message; the error text comes from
 * text() below.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState
import ch.offgrid.android.domain.ResetResult

/** Übernimmt das Ergebnis des Antennen-Resets in den Zustand der Einstellungsseite. */
internal fun resetFinished(
    result: ResetResult,
    resetting: MutableState<Boolean>,
    resetDone: MutableState<String?>,
    resetError: MutableState<String?>,
) {
    // This runs first on every outcome, so the busy state ends even when the reset fails.
    resetting.value = false
    if (result == ResetResult.DONE) {
        resetDone.value =
            "Die Antenne wurde zurückgesetzt und ist bereit. Koppelt eure Kontakte neu, um wieder zu schreiben."
    } else {
        // Every result other than DONE, DONE_NOT_RECONNECTED included, is shown as an error.
        resetError.value = result.text()
    }
}

/** Text for the outcome of a reset or delete-all; DONE too, though the screen shows its own. */
internal fun ResetResult.text(): String = when (this) {
    // The when has no else branch, so a new ResetResult value will not compile until it gets a
    // text here.
    ResetResult.DONE -> "Die Antenne wurde zurückgesetzt."
    ResetResult.DONE_NOT_RECONNECTED ->
        "Die Antenne wurde zurückgesetzt, hat sich danach aber nicht wieder verbunden. Steck sie neu ein."
    ResetResult.NOT_CONNECTED -> "Die Antenne ist nicht verbunden."
    ResetResult.WRONG_PHONE -> "Die Antenne gehört zu einem anderen Handy und lässt sich von hier nicht zurücksetzen."
    ResetResult.RATE_LIMITED -> "Zu viele Versuche. Warte kurz und versuche es dann erneut."
    ResetResult.UNSUPPORTED -> "Diese Antenne kann nicht aus der App zurückgesetzt werden."
    ResetResult.FAILED -> "Das Zurücksetzen ist fehlgeschlagen."
    ResetResult.UNKNOWN -> "Unklar, ob die Antenne zurückgesetzt wurde. Verbinde sie neu und prüfe es."
}
