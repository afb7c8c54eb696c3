/*
 * Supplies the contacts screen footer: one button that opens the add screen, with its label asking
 * for a first contact when the list is empty.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgIcon

private fun ContactsFooter(empty: Boolean, nav: NavHostController): @Composable ColumnScope.() -> Unit {
    return { OgButton(if (empty) "Ersten Kontakt hinzufügen" else "Kontakt hinzufügen", { nav.navigate(Routes.add()) }, leading = OgIcon.Qr) }
}
