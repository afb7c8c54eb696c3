/*
 * Shows each candidate contact as a check row with a hint built from its fingerprint. A toggle
 * passes the current selection, the contact id and room to toggleMember, then writes the result
 * into addIds as a LongArray.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.ui.components.CheckRow
import ch.offgrid.android.ui.components.patternFor

@Composable
internal fun ColumnScope.GroupMembersCandidatesContent(
    candidates: List<ContactEntity>,
    selected: List<Long>,
    canChange: Boolean,
    room: Int,
    addIds: MutableState<LongArray>,
) {
    for ((index, c) in candidates.withIndex()) {
        val id = c.id
        val on = id in selected
        // A checked row stays enabled so it can be cleared, but unchecked rows lock once the
        // selection reaches room. With room 3 and three ids selected, only the three checked rows
        // respond, and none respond when canChange is false.
        CheckRow(
            label = c.displayName,
            hint = patternFor(c.fingerprint),
            checked = on,
            enabled = canChange && (on || selected.size < room),
            isLast = index == candidates.lastIndex,
            onCheckedChange =
                {
                    addIds.value = toggleMember(selected, id, room).toLongArray()
                },
        )
    }
}
