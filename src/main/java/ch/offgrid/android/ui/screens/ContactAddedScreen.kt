/*
 * Shows the last pairing step for one contact. It loads the contact by id, fills the name fields
 * once, and offers three ways to leave. The contact itself is held in plain remembered state. The
 * three text fields and the prefilled flag use rememberSaveable, so a reload after recreation does
 * not overwrite edits. Both confirming buttons go through the shared save helper, which persists
 * the names before its continuation navigates. The mismatch button deletes the contact and
 * restarts adding one.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgAvatar
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconView
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.WizardProgress
import ch.offgrid.android.ui.components.patternFor
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.launch

/** Text fuer die Testnachricht nach dem Kontakt-Hinzufuegen. */
const val PAIRING_TEST_MESSAGE = "Hallo, das ist eine Testnachricht von OffGrid. Kommt sie an?"

/**
 * Kontakt hinzugefuegt: Bestaetigung + Kontakt umbenennen + Testnachricht
 * senden. Der Pairing-Endscreen, bevor man in den Kontakte-Tab zurueckgeht.
 */
@Composable
fun ContactAddedScreen(nav: NavHostController, contactId: Long) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Not saveable, so after recreation this starts as null again and the effect below loads it
    // once more.
    var contact by remember { mutableStateOf<ContactEntity?>(null) }
    // Guards the fields against being reset when the effect reruns: after a rotation the saved
    // texts stay and only contact is assigned again.
    var prefilled by rememberSaveable { mutableStateOf(false) }
    var displayName by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(contactId) {
        val c = app.db.contacts().byId(contactId)
        if (c == null) {
            // With no contact for this id, popUpTo with inclusive removes the existing kontakte
            // entry and everything above it before pushing a fresh one.
            nav.navigate("kontakte") { popUpTo("kontakte") { inclusive = true } }
        } else {
            contact = c
            if (!prefilled) {
                displayName = c.displayName
                // Missing first and last names become empty strings, so the text fields always
                // receive non-null text.
                firstName = c.firstName ?: ""
                lastName = c.lastName ?: ""
                prefilled = true
            }
        }
    }
    // Returning early from the composable draws nothing until the effect sets contact, which
    // triggers recomposition.
    val c = contact ?: return
    // Recomputed on every recomposition from the current field text. It enables or disables both
    // saving buttons and the error hint.
    val valid = MessageLimits.isValidName(displayName)

    // Speichert Anzeigename UND Vorname/Nachname, danach laeuft `after`.
    val save: (() -> Unit) -> Unit = { after ->
        scope.launch {
            app.messaging.renameContact(c.id, displayName, firstName, lastName)
            after()
        }
    }

    Page {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Uses the name stored in the loaded entity, not the edited field, so the title does
            // not follow typing.
            WizardProgress(current = 3, total = WIZARD_STEPS, title = "Mit ${c.displayName} gekoppelt", modifier = Modifier.padding(top = 24.dp))

            Column(
                Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Muster + Bestaetigungs-Haken
                Box(contentAlignment = Alignment.TopStart) {
                    OgAvatar(patternFor(c.fingerprint), size = 96.dp)
                    Box(
                        Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(32.dp)
                            .clip(CircleShape).background(Og.ok)
                            .border(3.dp, Og.bg, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { OgIconView(OgIcon.Check, tint = Og.onAccent, size = 14.dp, stroke = 3.2f) }
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Schlüssel ausgetauscht", style = OgType.bodyStrong.copy(textAlign = TextAlign.Center))
                    Text(
                        "Vergleicht das Muster auf beiden Handys. Sieht es gleich aus, hat alles geklappt.",
                        style = OgType.body2.copy(textAlign = TextAlign.Center),
                        modifier = Modifier.widthIn(max = 300.dp),
                    )
                }

                Spacer(Modifier.height(32.dp))

                // Kontaktdaten bearbeiten: Anzeigename + Vorname + Nachname.
                OgCard(padded = true) {
                    OgTextField(
                        label = "Anzeigename",
                        value = displayName,
                        onChange = { displayName = MessageLimits.clampToBytes(it, MessageLimits.MAX_NAME_BYTES) },
                        error = if (!valid) "Der Name muss 1 bis 24 Byte lang sein (Umlaute zählen doppelt)." else null,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OgTextField(
                            label = "Vorname",
                            value = firstName,
                            onChange = { firstName = it.take(100) },
                            modifier = Modifier.weight(1f),
                            placeholder = "Vorname",
                            optional = true,
                        )
                        OgTextField(
                            label = "Nachname",
                            value = lastName,
                            onChange = { lastName = it.take(100) },
                            modifier = Modifier.weight(1f),
                            placeholder = "Nachname",
                            optional = true,
                        )
                    }
                }
            }
        }

        // All three buttons are fixed below the scrolling column, so they stay visible while the
        // form scrolls.
        Footer(0.dp) {
            // Primaer: Testnachricht senden und downstream im Chat landen.
            OgButton(label = "Testnachricht senden", enabled = valid, leading = OgIcon.Send, onClick = {
                save {
                    // Runs inside the save continuation, so the renamed contact already exists
                    // when the test message is sent.
                    app.messaging.sendText(c.id, PAIRING_TEST_MESSAGE)
                    // popUpTo without inclusive keeps the contacts list under the chat and drops
                    // the pairing screens above it, so going back from the chat lands on the
                    // contact list.
                    nav.navigate(Routes.chat(c.id)) { popUpTo("kontakte") }
                }
            })
            // Saves, then replaces the back stack from kontakte upward with a fresh contacts
            // destination, as in the missing-contact case.
            OgButton(label = "Fertig", variant = ButtonVariant.Secondary, enabled = valid, onClick = {
                save { nav.navigate("kontakte") { popUpTo("kontakte") { inclusive = true } } }
            })
            // Muster stimmt nicht: Kontakt wieder loeschen und direkt neu pairen.
            OgButton(
                label = "Muster stimmt nicht überein",
                variant = ButtonVariant.DangerText,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fullWidth = false,
                height = 44.dp,
                onClick = {
                    scope.launch {
                        // This path skips the name check and save; the contact is removed before
                        // the add route opens, and going back from there leads to the contact
                        // list.
                        app.messaging.deleteContact(c.id)
                        nav.navigate(Routes.add()) { popUpTo("kontakte") }
                    }
                },
            )
        }
    }
}
