/*
 * Adds the card's action buttons: one hands the coordinates to a map app, and, for incoming
 * messages only, another refreshes the reader's own location. mapsError is a caller-owned flag
 * that records whether the last map attempt fell back to copying. The refresh button reads
 * locating to show a pending label and stays disabled until the lookup ends.
 */
package ch.offgrid.android.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.offgrid.android.AppContainer
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgIcon
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.LocationFooter(
    lat: Double,
    lon: Double,
    context: Context,
    mapsError: MutableState<Boolean>,
    out: Boolean,
    app: AppContainer,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    locating: State<Boolean>,
) {
    // Open the coordinates in a map app via a geo: URI; without one, copy them instead.
    OgButton(
        label = "In Karten-App öffnen",
        onClick = {
            val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon")
            try {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // geo: URI. Clearing mapsError only after a successful start drops any earlier
                // failure flag.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                mapsError.value = false
            } catch (e: ActivityNotFoundException) {
                // The fallback still gives the user the coordinates by copying them, then raises
                // mapsError.
                copyCoordinates(context, lat, lon)
                mapsError.value = true
            }
        },
        leading = OgIcon.Map,
    )
    // Receiver-only: refresh the own location fix.
    if (!out) {
        // Remembering the LocateAction keyed on app, permission and scope keeps the same onClick
        // object across recompositions until one of those changes.
        OgButton(
            label = if (locating.value) "Wird bestimmt …" else "Meinen Standort aktualisieren",
            onClick = remember(app, permission, scope) { LocateAction(app, permission, scope) },
            variant = ButtonVariant.Secondary,
            leading = OgIcon.Refresh,
            enabled = !locating.value,
        )
    }
}
