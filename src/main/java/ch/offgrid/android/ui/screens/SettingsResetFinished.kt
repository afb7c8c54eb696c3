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
    // Cleared on every outcome, success or not.
    resetting.value = false
    if (result == ResetResult.DONE) {
        resetDone.value =
            "Die Antenne wurde zurückgesetzt und ist bereit. Koppelt eure Kontakte neu, um wieder zu schreiben."
    } else {
        // Every result other than DONE is shown as its error text.
        resetError.value = result.text()
    }
}
