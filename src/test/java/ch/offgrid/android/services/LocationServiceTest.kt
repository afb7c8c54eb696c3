/*
 * Drives LocationService in both modes chosen by the lambda given to its constructor. With true it
 * works in simulated mode and returns a position without any permission. With false it needs the
 * fine-location permission and reads the position through Robolectric's LocationManager shadow.
 * Each test checks what locate returns, what service.fix holds and what service.error reports. The
 * simulated test also covers cancellation during locate.
 */
package ch.offgrid.android.services

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.domain.LocationError
import ch.offgrid.android.domain.LocationService
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun simulatedModeLocatesWithoutPermission() = runBlocking {
        val service = LocationService(app) { true }
        assertTrue(!service.needsPermission())
        val fix = service.locate()!!
        // The 1e-9 delta allows only floating-point noise, so the simulated latitude must match.
        assertEquals(47.05021, fix.latitude, 1e-9)
        assertEquals(fix, service.fix.value)
        // Freshness is judged against the current time; a position taken just now counts as fresh.
        assertTrue(service.isFresh(fix, System.currentTimeMillis()))

        // Cancelled while locating: the caller stops and no error is reported.
        var carriedOn = false
        val job = launch { service.locate(); carriedOn = true }
        // The delay lets the launched locate start before the cancel. cancelAndJoin waits for the
        // job to end, so carriedOn is read afterwards.
        delay(100)
        job.cancelAndJoin()
        assertTrue(!carriedOn)
        assertNull(service.error.value)
    }

    @Test
    fun realModeTakesTheFixFromLocationManager() = runBlocking {
        val service = LocationService(app) { false }
        // Without a permission nothing is asked of the LocationManager.
        assertNull(service.locate())
        assertEquals(LocationError.DENIED, service.error.value)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The GPS provider is enabled and holds this last known position, which locate is then
        // expected to return.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.5197; longitude = 6.6323; accuracy = 0.4f; time = System.currentTimeMillis()
        })
        val fix = service.locate()!!
        assertEquals(46.5197, fix.latitude, 1e-9)
        assertEquals(6.6323, fix.longitude, 1e-9)
        // An accuracy of 0.4 m comes back as 1, not 0, in the whole-metre accuracyM.
        assertEquals(1, fix.accuracyM)
        assertNull(service.error.value)
    }
}
