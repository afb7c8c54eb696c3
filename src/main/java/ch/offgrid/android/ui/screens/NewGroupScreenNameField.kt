package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.ui.components.OgTextField

/**
 * Das Feld für den Gruppennamen samt seiner Fehlerzeile.
 */
@Composable
internal fun NewGroupScreenNameField(
    nameState: MutableState<String>,
    nameValid: Boolean,
) {
    // Every edit is clamped to 24 bytes, matching the byte limit in the error text; an empty field
    // shows no error even though it is invalid.
    OgTextField(
        label = "Gruppenname",
        value = nameState.value,
        onChange = { nameState.value = MessageLimits.clampToBytes(it, MessageLimits.MAX_NAME_BYTES) },
        // Fehlertext erst, wenn etwas steht und der Name ungueltig ist.
        error = if (nameState.value.isNotEmpty() && !nameValid) {
            "Der Gruppenname muss 1 bis 24 Byte lang sein (Umlaute z\u00e4hlen doppelt)."
        } else null,
    )
}
