/*
 * Draws the group members screen inside a column: a top bar, a scrolling list of current members
 * and, for owners only, a list of contacts that can be added. All state comes from the caller. The
 * body reads the selection and the working flag, and writes confirmDelete itself. Adding goes
 * through change, which wraps messaging.addMembers and shares the working, error and addIds states
 * with the list content.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.SectionLabel
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope

internal class GroupMembersScreenBody(val g: GroupEntity, val nav: NavHostController, val selected: List<Long>, val members: List<GroupMemberEntity>, val limit: Int, val candidates: List<ContactEntity>, val app: AppContainer, val groupId: Long, val canChange: Boolean, val error: MutableState<String?>, val scope: CoroutineScope, val addIds: MutableState<LongArray>, val contacts: State<List<ContactEntity>>, val antenna: State<AntennaState>, val working: MutableState<Boolean>, val confirmDelete: MutableState<Boolean>) {

	@Composable
	fun ColumnScope.Body() {
		OgTopBar(title=g.name, onBack={ nav.back() }, backLabel="Zurück zur Gruppe")
		Column(modifier=Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
			// The count adds one for the user, which matches the "und du" in the full-group text,
			// so limit counts members other than the user.
			SectionLabel(text="Mitglieder · ${members.size + 1}", uppercase=false, fontWeight=500)
			OgCard {
				GroupMembersListContent(group=g, members=members, app=app, groupId=groupId, canChange=canChange, error=error, scope=scope, addIds=addIds, contacts=contacts, antenna=antenna, working=working)
			}
			if (g.owner) {
				// room is the capacity left. With limit 8 and 5 members, room is 3. It is zero or
				// negative once members reach or pass limit.
				val room = limit - members.size
				SectionLabel(text="Hinzufügen · ${selected.size} von $room", uppercase=false, fontWeight=500)
				// When room is not positive, the full-group text is shown even if candidates
				// exist. Otherwise an empty candidate list shows the already-added text.
				if (candidates.isEmpty() || room <= 0) Text(text=if (room <= 0) "Die Gruppe ist voll: höchstens $limit Mitglieder und du." else "Alle Kontakte mit abgeschlossenem Handshake sind schon in der Gruppe.", modifier=Modifier.padding(start=28.dp, end=28.dp), style=OgType.help.copy(lineHeight=1.45.em)) else OgCard {
					GroupMembersCandidatesContent(candidates=candidates, selected=selected, canChange=canChange, room=room, addIds=addIds)
				}
				Text(text="Jede Änderung gibt allen Mitgliedern einen neuen Gruppenschlüssel. Entfernte Mitglieder können danach nicht mehr mitlesen.", modifier=Modifier.padding(start=28.dp, top=14.dp, end=28.dp), style=OgType.help.copy(lineHeight=1.45.em))
			}
			// A failure from adding, deleting or the list actions shows here as a note until
			// something resets error.
			error.value?.let { msg ->
				OgNote(text=msg)
			}
			Spacer(modifier=Modifier.height(12.dp))
			// Delete is disabled only while working is true. It just sets confirmDelete, so the
			// caller decides when the group is actually deleted.
			OgButton(label="Gruppe löschen", onClick={ confirmDelete.value = true }, variant=ButtonVariant.DangerText, enabled=!working.value)
		}
		// The footer appears only for owners with at least one contact selected. The button is
		// also disabled when canChange is false or an operation is running.
		if (g.owner && selected.isNotEmpty()) Footer(0.dp) {
			OgButton(label="Hinzufügen", enabled=canChange && !working.value, onClick={ change(scope=scope, working=working, error=error, addIds=addIds) { app.messaging.addMembers(groupId, selected) } })
		}
	}
}
