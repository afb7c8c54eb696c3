/*
 * Deletes a group through the messaging layer and, if that fails, writes a German message into the
 * shared error state, with separate wording when the antenna link is closed.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.MutableState
import ch.offgrid.android.AppContainer
import ch.offgrid.android.link.LinkClosedException
import kotlinx.coroutines.CoroutineScope

internal class GroupDeleteAction(val app: AppContainer, val groupId: Long, val error: MutableState<String?>) {

	suspend fun act(scope: CoroutineScope) {
		app.messaging.deleteGroup(groupId).onFailure { e ->
			error.value = if (e is LinkClosedException) "Antenne nicht verbunden. Die Gruppe wird auf der Antenne gelöscht." else "Die Gruppe konnte nicht gelöscht werden."
		}
	}
}
