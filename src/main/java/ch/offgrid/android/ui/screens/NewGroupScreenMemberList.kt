package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.ui.components.CheckRow
import ch.offgrid.android.ui.components.patternFor

/**
 * Die Mitglieder-Liste mit den Haekchen (wer dabei ist).
 */
@Composable
internal fun NewGroupScreenMemberList(
    active: List<ContactEntity>,
    selected: List<Long>,
    limit: Int,
    selectedIdsState: MutableState<LongArray>,
) {
    // Checked rows stay enabled when the selection is full, so a member can still be removed;
    // isLast marks the final row, e.g. index 2 of three contacts.
    active.forEachIndexed { index, contact ->
        val isSelected = contact.id in selected
        // The toggle result replaces the whole array in selectedIdsState, so the state gets a new
        // value instead of being changed in place.
        CheckRow(
            label = contact.displayName,
            // Muster aus dem Fingerabdruck neben dem Namen, damit klar ist, wer gemeint ist.
            hint = patternFor(contact.fingerprint),
            checked = isSelected,
            // Ein Haekchen bleibt bedienbar, solange die Auswahl nicht voll ist;
            // entfernen geht immer.
            enabled = isSelected || selected.size < limit,
            isLast = index == active.lastIndex,
            onCheckedChange = { selectedIdsState.value = toggleMember(selected, contact.id, limit).toLongArray() },
        )
    }
}
