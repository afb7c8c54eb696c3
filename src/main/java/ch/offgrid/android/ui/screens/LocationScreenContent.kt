/*
 * Lays out the location page for one shared location message, which is either the user's own (out)
 * or a contact's. The top bar and footer stay fixed while the middle column scrolls. That column
 * holds a compass view, a card with the message's coordinates, and notes for problems. All state
 * is passed in by the caller: copied and mapsError go down as MutableState to the card and footer,
 * while locating and locationError are only read. LocationError.text gives the German note for
 * each error.
 */
package ch.offgrid.android.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import ch.offgrid.android.AppContainer
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.domain.Geo
import ch.offgrid.android.domain.GeoFix
import ch.offgrid.android.domain.LocationError
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.CompassState
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTopBar

import kotlinx.coroutines.CoroutineScope

/** The page body: top bar, compass, location card, notes and footer. */
@Composable
internal fun ColumnScope.LocationScreenContent(
    out: Boolean,
    contact: ContactEntity,
    nav: NavHostController,
    compass: CompassState,
    bearing: Double?,
    fix: GeoFix?,
    lat: Double,
    lon: Double,
    recordedAt: Long,
    message: MessageEntity,
    now: Long,
    context: Context,
    copied: MutableState<Boolean>,
    locating: State<Boolean>,
    mapsError: MutableState<Boolean>,
    locationError: State<LocationError?>,
    app: AppContainer,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
) {
    OgTopBar(
        title = if (out) "Mein Standort" else "Standort von ${contact.displayName}",
        onBack = { nav.back() },
        backLabel = "Zurück zum Chat",
    )

    // weight(1f) gives this column the height left between the top bar and the footer, so only the
    // middle scrolls and the footer stays at the bottom.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // For a contact's location the compass points at their coordinates. For the own location
        // it only shows the heading, and only when the compass is available.
        if (!out) {
            // Compass towards the target; the distance needs an own fix.
            TargetCompass(
                compass = compass,
                bearing = bearing,
                distance = fix?.let {
                    // Without a fix the distance stays null.
                    Geo.formatDistance(
                        Geo.distanceMeters(it.latitude, it.longitude, lat, lon)
                    )
                },
            )
        } else if (compass.available) {
            OwnHeading(compass)
        }

        // The calibration note appears under either compass view whenever the readings are flagged
        // as unreliable.
        if (compass.available && compass.unreliable) {
            OgNote("Kompass ungenau – Handy in einer Acht bewegen.")
        }
        Spacer(Modifier.height(20.dp))

        OgCard {
            LocationCardContent(
                out = out,
                recordedAt = recordedAt,
                m = message,
                fix = fix,
                now = now,
                lat = lat,
                lon = lon,
                context = context,
                copied = copied,
                locating = locating,
            )
        }
        // The maps error wins, so at most one note shows. A lookup error is shown only for a
        // contact's location without an own fix, since that is when the distance is missing.
        // Example: mapsError false, out false, fix null and TIMEOUT show the "Standort nicht
        // gefunden" note.
        if (mapsError.value) {
            OgNote(LocationError.NO_MAPS_APP.text())
        } else if (!out && fix == null) {
            locationError.value?.let { OgNote(it.text()) }
        }
    }

    Footer(0.dp) {
        // The footer gets the app container, the permission launcher and the scope, so it can ask
        // for permission and start a location lookup. It also gets mapsError, so it can raise the
        // maps note.
        LocationFooter(
            lat = lat,
            lon = lon,
            context = context,
            mapsError = mapsError,
            out = out,
            app = app,
            permission = permission,
            scope = scope,
            locating = locating,
        )
    }
}

/** The note shown for a failed location lookup or a missing maps app. */
internal fun LocationError.text(): String = when (this) {
    // The when covers every LocationError value, so adding a value without a text fails to
    // compile.
    LocationError.DENIED -> "Kein Zugriff auf den Standort. Erlaube ihn in den Einstellungen."
    LocationError.TIMEOUT -> "Standort nicht gefunden. Versuche es im Freien erneut."
    LocationError.UNAVAILABLE -> "Standort nicht verfügbar."
    LocationError.NO_MAPS_APP -> "Keine Karten-App gefunden. Die Koordinaten wurden kopiert."
}
