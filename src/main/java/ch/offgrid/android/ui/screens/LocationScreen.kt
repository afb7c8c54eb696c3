/*
 * Shows one location message from a chat. LocationScreen watches the contact and message lookups,
 * the location fix, the locating flag, the location error and a clock. It makes one automatic
 * locate attempt per screen, leaves once the data is gone, and otherwise passes everything to
 * LocationScreenContent. OwnHeading and TargetCompass draw the two compass variants inside
 * CompassColumn, each ending with a CompassHint. copyCoordinates puts the plain coordinate text on
 * the clipboard.
 */
package ch.offgrid.android.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.domain.Geo
import ch.offgrid.android.domain.Heading
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.components.CompassDial
import ch.offgrid.android.ui.components.CompassState
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.rememberBearingAngle
import ch.offgrid.android.ui.components.rememberCompass
import ch.offgrid.android.ui.components.rememberCompassAngle
import ch.offgrid.android.ui.components.rememberNow
import ch.offgrid.android.ui.components.rememberStickySector
import ch.offgrid.android.ui.theme.Grotesk
import ch.offgrid.android.ui.theme.Og
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Location: OWN (live compass showing the phone's heading) and INCOMING (a
// location received in the chat; the destination compass is relative to the
// bearing you hold).
@Composable
fun LocationScreen(nav: NavHostController, contactId: Long, messageId: Long) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on contactId, so the flow is rebuilt only when the id changes. The state reads
    // Lookup.Loading until the flow first emits.
    val contactLookup by remember(contactId) { app.messaging.contact(contactId).asLookup() }
        .collectAsStateWithLifecycle(Lookup.Loading)
    val messageLookup by remember(messageId) { app.messaging.message(messageId).asLookup() }
        .collectAsStateWithLifecycle(Lookup.Loading)
    val fix by app.location.fix.collectAsStateWithLifecycle()
    // Kept as State objects rather than delegated values, so the flag and the error are handed
    // down unread here.
    val busy = app.location.locating.collectAsStateWithLifecycle()
    val failure = app.location.error.collectAsStateWithLifecycle()
    // Freshness is re-evaluated on the clock's beat.
    val nowMs = rememberNow()
    val compass = rememberCompass(fix)

    // The State object is passed to the content, and copied delegates to that same state so the
    // effect below can clear it.
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState
    val mapsError = remember { mutableStateOf(false) }
    // One automatic locate attempt per screen — manual retry stays available.
    var autoLocated by rememberSaveable { mutableStateOf(false) }

    // Permission request: result → locate.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs on every permission result; the granted map is not inspected here.
        scope.launch { locateOnPermission(app) }
    }

    // Re-locate: permission known → run; permission missing → ask first.
    fun locate() {
        locate(app, permission, scope)
    }

    // The guard makes sure a recreated screen does not repeat the automatic attempt.
    LaunchedEffect(Unit) {
        if (!autoLocated) {
            autoLocated = true
            locate()
        }
    }

    // The "copied" notice disappears again after two seconds.
    LaunchedEffect(copied) {
        if (copied) {
            // Because the effect is keyed on copied, copying again while the notice shows does not
            // restart the two seconds. Leaving the composition cancels the delay.
            delay(2000)
            copied = false
        }
    }

    val loaded = messageLookup.found
    val contact = contactLookup.found
    val lat = loaded?.lat
    val lon = loaded?.lon

    // Its chat or message is gone, or the message carries no coordinates:
    // nothing valid left to show — leave.
    val vanished = messageLookup == Lookup.Gone || contactLookup == Lookup.Gone ||
        (loaded != null && (lat == null || lon == null))
    // Called before the early return below, so leaving still happens while only an empty page is
    // drawn.
    LeaveWhenGone(vanished, nav)

    // While either lookup is still loading, an empty Page is shown. After this check, all four
    // values are non-null.
    if (loaded == null || contact == null || lat == null || lon == null) {
        Page {}
        return
    }

    // OWN = location sent by you · INCOMING = location someone sent you.
    val own = loaded.direction == "out"

    // Only a fresh own fix yields a bearing.
    val fresh = fix?.takeIf { app.location.isFresh(it, nowMs) }
    // This is null when there is no fix or the fix is stale, and then TargetCompass shows the
    // missing-position texts.
    val bearing = fresh?.let { Geo.bearingDegrees(it.latitude, it.longitude, lat, lon) }

    // ageS is in seconds and sentAt in milliseconds. For example, sentAt 1 000 000 with ageS 30
    // gives 970 000. A null age counts as 0, so the send time is used as is.
    val snapshotTime = loaded.sentAt - (loaded.ageS ?: 0) * 1000L

    Page {
        LocationScreenContent(
            out = own, contact = contact, nav = nav, compass = compass, bearing = bearing, fix = fresh,
            lat = lat, lon = lon, recordedAt = snapshotTime, message = loaded, now = nowMs,
            context = context, copied = copiedState, locating = busy, mapsError = mapsError,
            locationError = failure, app = app, permission = permission, scope = scope,
        )
    }
}

// Copies the coordinate string to the clipboard.
internal fun copyCoordinates(context: Context, lat: Double, lon: Double) {
    // The cast assumes the platform returns a ClipboardManager for this service.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "Koordinaten" is only the clip's label; the copied text comes from
    // Geo.formatCoordinatePlain.
    clipboard.setPrimaryClip(ClipData.newPlainText("Koordinaten", Geo.formatCoordinatePlain(lat, lon)))
}

// OWN — live compass showing the phone's heading.
@Composable
internal fun OwnHeading(compass: CompassState) {
    CompassColumn {
        val angle = rememberCompassAngle { compass.heading }
        // Rounds and wraps into 0..359: 359.6 becomes 360 and then 0, and −10.2 becomes 350. With
        // derivedStateOf, readers update only when the whole degree changes.
        val degrees by remember { derivedStateOf { compass.heading?.let { it.roundToInt().mod(360) } } }
        // The sticky sector: the text flips at sector boundaries only.
        val sector = rememberStickySector(Unit) { compass.heading }
        // The sector index times 45 gives the angle passed to compassName; for example, sector 2
        // gives 90.0.
        val headingText = if (sector != null) {
            "Du schaust nach ${Geo.compassName(sector * 45.0)}"
        } else {
            "Kompass wird gelesen"
        }
        // A rose turn of 0 keeps north at the top. The needle is null until a heading exists.
        CompassDial(
            label = headingText,
            roseTurn = { 0f },
            needleTurn = degrees?.let { { angle.value } }
        )
        // This line uses the rounded live degrees instead of the sticky sector, so its direction
        // name can change more often than the dial label.
        val headingBelow =
            degrees?.let { "Du schaust nach ${Geo.compassName(it.toDouble())} · $it°" }
                ?: "Kompass wird gelesen …"
        Text(headingBelow, style = TextStyle(color = Og.text2, fontSize = 15.sp, fontFamily = Grotesk))
        CompassHint("Norden ist oben. Der Pfeil zeigt, wohin dein Handy schaut.")
    }
}

// INCOMING — destination compass relative to the bearing you hold.
@Composable
internal fun TargetCompass(compass: CompassState, bearing: Double?, distance: String?) {
    CompassColumn {
        // Same rounding as in OwnHeading: a bearing of 359.7 shows as 0.
        val bearingDeg = bearing?.let { it.roundToInt().mod(360) }
        val compassName = bearing?.let { "Richtung ${Geo.compassName(it)}" }

        // Without a compass, no dial is drawn; only the distance, the direction line and the hint
        // remain.
        if (compass.available) {
            val angle = rememberCompassAngle { compass.heading }
            val bearingAngle = rememberBearingAngle(bearing)
            // derivedStateOf limits recomposition to the moments when the heading switches between
            // null and non-null.
            val haveHeading = remember { derivedStateOf { compass.heading != null } }
            val sector = rememberStickySector(bearing) {
                // true bearing − true heading = angle relative to the nose.
                compass.heading?.let { bearing?.let { b -> Heading.relative(b, it) } }
            }
            // The relative sector is added only when both a bearing and a heading exist; otherwise
            // the text falls back to the absolute direction or "unknown".
            val description = when {
                bearing == null -> "Richtung unbekannt"
                sector == null -> "$compassName, $bearingDeg Grad"
                else -> "Standort ${Heading.relativeName(sector)}, $compassName, $bearingDeg Grad"
            }
            // The ring turns against the heading; the arrow points at the target's
            // bearing relative to it.
            CompassDial(
                label = description,
                roseTurn = { -angle.value },
                needleTurn = if (bearing != null && haveHeading.value)
                    { { bearingAngle.value - angle.value } } else null,
                showUnknown = bearing == null
            )
        }

        // A missing distance is shown as a dash.
        Text(
            distance ?: "–",
            style = TextStyle(
                color = Og.text,
                fontSize = 40.sp,
                fontWeight = FontWeight(800),
                fontFamily = Grotesk,
                letterSpacing = (-0.03).em,
                lineHeight = 1.1.em
            )
        )
        // Without a fresh own fix there is no bearing, so the line reports the missing position
        // instead of a direction.
        val placeLine = when {
            bearing == null -> "Eigener Standort fehlt"
            else -> "$compassName · $bearingDeg°"
        }
        Text(placeLine, style = TextStyle(color = Og.text2, fontSize = 15.sp, fontFamily = Grotesk))

        // The hint depends on compass hardware, not on whether a heading has been read yet.
        CompassHint(
            if (compass.available) "Halte das Handy flach. Der Pfeil zeigt zum Standort."
            else "Dein Handy hat keinen Kompass. Die Richtung gilt ab Norden."
        )
    }
}

// Spacing: compass → readout → line → hint.
@Composable
private fun CompassColumn(content: @Composable ColumnScope.() -> Unit) {
    // Children are spaced 6 dp apart and centred. There is no bottom padding, so the caller
    // decides what follows.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 12.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

/**
 * Smallest, dimmest centred text, used as the last line in both compass variants.
 */
@Composable
private fun CompassHint(text: String) {
    Text(
        text,
        style = TextStyle(color = Og.text3, fontSize = 13.sp, fontFamily = Grotesk, textAlign = TextAlign.Center)
    )
}
