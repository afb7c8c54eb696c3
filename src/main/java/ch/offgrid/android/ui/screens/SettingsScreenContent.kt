/*
 * Lays out the settings screen inside the caller's Column. A fixed top bar sits above one
 * weighted, scrolling column, which holds the pattern avatar and labelled cards for profile,
 * antenna, receiving, advanced, phone change and data. This function owns no state: it reads each
 * State and MutableState from the caller or passes it on to the card builders. The reset and
 * delete messages appear under their cards only while their state is non-null.
 */
package ch.offgrid.android.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.OgAvatar
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.SectionLabel
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope

/** Inhalt der Einstellungsseite: Kopfzeile und scrollbare Liste der Bereiche. */
@Composable
internal fun ColumnScope.SettingsScreenContent(
    nav: NavHostController,
    pattern: BooleanArray,
    name: MutableState<String?>,
    nameError: MutableState<Boolean>,
    settings: State<Map<String, String>>,
    app: AppContainer,
    focusManager: FocusManager,
    resetStep: MutableState<Int>,
    bestLevel: Int,
    antenna: State<AntennaState>,
    resetError: MutableState<String?>,
    resetDone: MutableState<String?>,
    resetting: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    confirmDelete: MutableState<Boolean>,
    contacts: State<List<ContactEntity>>,
    messageCount: State<Int>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
    // The top bar stays outside the scrolling column, so it remains visible while the sections
    // scroll.
    OgTopBar(
        title = "Einstellungen",
        onBack = { nav.back() },
        backLabel = "Zurück zu den Kontakten",
    )
    // weight(1f) gives this column the height left under the top bar, so verticalScroll gets a
    // bounded height to scroll within. The bottom padding leaves space after the last line.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
    ) {
        // Muster-Avatar
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OgAvatar(pattern, size = 72.dp)
            Text(
                text = "DEIN MUSTER",
                style = OgType.meta.copy(letterSpacing = 0.08.em),
            )
        }

        SectionLabel(
            text = "Profil",
            top = 22.dp,
        )
        // profileCardContent is called directly and its result becomes the card content, whereas
        // the antenna and data cards build their content lambdas inline.
        OgCard(
            spacing = 8.dp,
            pad = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            content = profileCardContent(name, nameError, settings, app, focusManager),
        )

        SectionLabel(text = "Antenne")
        // The reset step and the resetting, resetDone and resetError states are passed down, and
        // the two messages below show whatever is stored in them.
        OgCard(
            content = {
                SettingsNetworkCardContent(resetStep, bestLevel, antenna, nav, app, resetError, resetDone, resetting)
            },
        )

        // A null value renders nothing, so the note disappears once the error is cleared.
        resetError.value?.let { err ->
            OgNote(text = err)
        }
        // The success text is plain body text rather than a note, indented 28 dp like the closing
        // line.
        resetDone.value?.let {
            Text(
                text = it,
                modifier = Modifier.padding(start = 28.dp, top = 14.dp, end = 28.dp),
                style = OgType.body,
            )
        }

        // The launcher takes a permission string and returns a Boolean result. It is passed in
        // together with the caller's scope and context.
        SectionLabel(text = "Empfang")
        OgCard(
            content = receiveCardContent(
                scope, app, context, notificationPermission, settings
            ),
        )

        SectionLabel(text = "Erweitert")
        // This card receives the same antenna state as the antenna card above, plus the settings
        // map.
        OgCard(
            content = { AdvancedLinkRows(scope, app, nav, antenna, settings) },
        )

        SectionLabel(text = "Handywechsel")
        // Only the navigation controller is passed here, and no screen state.
        OgCard(content = { ExportImportRows(nav) })

        SectionLabel(text = "Daten")
        // The delete confirmation flag, busy flag and error all belong to the caller.
        OgCard(
            content = {
                DataDeleteRows(confirmDelete, contacts, messageCount, deleting, deleteError)
            },
        )
        // Like the reset error, a non-null deleteError shows as a note directly under its card.
        deleteError.value?.let { err ->
            OgNote(text = err)
        }

        // A fixed text, centred across the full width at the end of the scroll content.
        Text(
            text = "OffGrid 0.3.2",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 28.dp, top = 28.dp, end = 28.dp),
            style = OgType.meta,
            textAlign = TextAlign.Center,
        )
    }
}
