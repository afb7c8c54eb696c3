package ch.offgrid.android.ui.location

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.AppContainer
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * Job 8 through the real screens: a location sent from the chat, the peer's answer opened on the
 * location screen (distance, bearing, copy, maps), and the own fix refreshed after the permission
 * request on the USB antenna.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<OffGridApp>()
    private val app: AppContainer get() = context.container
    /**
     * Set by openPeerLocation and closed in tearDown, even when a test fails.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * A paired peer on the summit (47.05812, 8.31998) answers a location with its own; the chat
     * opens from its offgrid://chat link, the own location is sent and the answer opened.
     */
    private fun openPeerLocation() {
        app.setLinkKind(LinkKind.SIMULATED)
        runBlocking { app.settings.put("onboarded", "true"); app.settings.put("display_name", "Bergfex") }
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        // The pairing calls go in order: begin, wait for a QR, complete with the code that
        // addVirtualPeer returns, wait for the confirmed contact id, then finish.
        app.pairing.begin()
        app.pairing.state.await { it.qr != null }
        app.pairing.complete(app.simDevice.addVirtualPeer(name = "Anna", rssi = -90, lat = 47.05812, lon = 8.31998))
        val id = app.pairing.state.await { it.confirmedContactId != null }.confirmedContactId!!
        app.pairing.finish()
        // An explicit intent for MainActivity, carrying the chat link as its data.
        scenario = ActivityScenario.launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("offgrid://chat/$id"), context, MainActivity::class.java),
        )
        compose.waitUntilExactlyOneExists(hasContentDescription("Standort senden"), 20_000)
        compose.onNodeWithContentDescription("Standort senden").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Standort von Anna"), 20_000)
        // Takes the last "Anzeigen" node, which the test treats as the one on the peer's answer.
        compose.onAllNodesWithText("Anzeigen").onLast().performClick()
        compose.waitUntilAtLeastOneExists(hasText("Meinen Standort aktualisieren"), 20_000)
    }

    @Test
    fun peerLocationShowsDistanceBearingCopiesAndOpensMaps() {
        openPeerLocation()
        // The simulated own fix (47.05021, 8.30934) lies 1.2 km south-west of the peer.
        compose.waitUntilExactlyOneExists(hasText("1.2 km"), 10_000)
        compose.onNodeWithText("Richtung Nordosten · 42°").assertExists()

        compose.onNodeWithContentDescription("Koordinaten kopieren").performClick()
        compose.onNodeWithText("Kopiert").assertExists()
        // The coordinates are copied as latitude and longitude separated by a comma and a space.
        assertEquals("47.05812, 8.31998", clipboard())

        compose.onNodeWithText("In Karten-App öffnen").performClick()
        // Robolectric records started activities instead of running them, and nextStartedActivity
        // returns the geo intent.
        val maps = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("geo:47.05812,8.31998?q=47.05812,8.31998", maps.dataString)

        // Without a maps app the coordinates are copied and the note says so.
        shadowOf(context).checkActivities(true)
        compose.onNodeWithText("In Karten-App öffnen").performClick()
        compose.onNodeWithText("Keine Karten-App gefunden. Die Koordinaten wurden kopiert.").assertExists()
    }

    @Test
    fun refreshOnUsbAsksForThePermissionThenLocates() {
        openPeerLocation()
        // The link is switched only after the screen is open, so just the refresh runs on USB.
        app.setLinkKind(LinkKind.USB)
        compose.onNodeWithText("Meinen Standort aktualisieren").performClick()
        lateinit var request: ShadowActivity.PermissionsRequest
        // onActivity runs on the main thread and copies the request out through the lateinit
        // variable.
        scenario!!.onActivity { request = shadowOf(it).lastRequestedPermission }
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // Granted, with a GPS fix 3 km south of the peer.
        context.getSystemService(LocationManager::class.java).let { lm ->
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 47.03112; longitude = 8.31998; accuracy = 5f; time = System.currentTimeMillis()
            })
        }
        // The permission is also granted in the shadow application, so a later permission check
        // passes; then the result is delivered.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scenario!!.onActivity {
            it.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        // Worked: 0.027° of latitude at the same longitude is about 3.0 km, due north, hence 0°.
        compose.waitUntilExactlyOneExists(hasText("3.0 km"), 10_000)
        compose.onNodeWithText("Richtung Norden · 0°").assertExists()
    }

    /**
     * !! fails the test if no clip was set.
     */
    private fun clipboard(): String =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
}
