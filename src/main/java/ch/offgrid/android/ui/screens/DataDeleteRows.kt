/*
 * Shows the contact and message counts and a button that opens a delete confirmation rather than
 * deleting anything. The caller owns the dialog, the deletion itself and the deleting and
 * deleteError flags.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton

@Composable
internal fun ColumnScope.DataDeleteRows(
    confirmDelete: MutableState<Boolean>,
    contacts: State<List<ContactEntity>>,
    messageCount: State<Int>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
                InfoRow("Kontakte", "${contacts.value.size}")
                InfoRow("Nachrichten", "${messageCount.value}")
                // Clearing deleteError before confirming keeps an old failure from showing with
                // the new prompt. While deleting is true, the button is disabled and its label
                // changes, which stops a second request from starting.
                OgButton(
                    if (deleting.value) "Wird gelöscht …" else "Alle Daten löschen",
                    onClick = {
                        deleteError.value = null
                        confirmDelete.value = true
                    },
                    variant = ButtonVariant.DangerText,
                    enabled = !deleting.value,
                )
}
