/*
 * Gets one device position as a GeoFix and publishes the outcome through three StateFlows: the
 * latest fix, a busy flag and an error. locate drives everything: it raises the busy flag and
 * clears the error, then returns a simulated point, reports denial, or awaits currentLocation,
 * which turns LocationManager callbacks into a suspend call. The busy flag is lowered in finally
 * on every path, and a failed attempt leaves the earlier fix in place.
 */
package ch.offgrid.android.domain

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Geolocation over the framework LocationManager, with a simulated fixed position when
 * [simulated] is on.
 */
class LocationService(private val context: Context, private val simulated: () -> Boolean) {

    /**
     * Holds the latest successful fix; failures never reset it to null, so an older fix stays
     * readable.
     */
    private val _fix = MutableStateFlow<GeoFix?>(null)
    val fix: StateFlow<GeoFix?> = _fix.asStateFlow()

    private val _locating = MutableStateFlow(false)
    val locating: StateFlow<Boolean> = _locating.asStateFlow()

    private val _error = MutableStateFlow<LocationError?>(null)
    val error: StateFlow<LocationError?> = _error.asStateFlow()

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Simulated mode needs no permission, because locate never touches LocationManager then.
     */
    fun needsPermission(): Boolean = !simulated() && !hasPermission()

    @SuppressLint("MissingPermission")
    suspend fun locate(): GeoFix? {
        _locating.value = true
        // Cleared first so an error from an earlier attempt does not linger into this one.
        _error.value = null
        return try {
            if (simulated()) {
                delay(600)
                // Stamped with the current time, so isFresh accepts it straight away.
                val f = GeoFix(47.05021, 8.30934, 8, System.currentTimeMillis())
                _fix.value = f
                f
            } else if (!hasPermission()) {
                _error.value = LocationError.DENIED
                null
            } else {
                // Gives up after 20 seconds by cancelling currentLocation; a null from
                // currentLocation, such as when no provider is enabled, is also reported as
                // TIMEOUT.
                val loc = withTimeoutOrNull(20_000) { currentLocation() }
                if (loc == null) {
                    _error.value = LocationError.TIMEOUT
                    null
                } else {
                    // Accuracy is rounded and floored at 1, so 0.4 rounds to 0 and becomes 1.
                    val f = GeoFix(loc.latitude, loc.longitude, loc.accuracy.roundToInt().coerceAtLeast(1), loc.time)
                    _fix.value = f
                    f
                }
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of carrying on with null.
            throw e
        } catch (_: Exception) {
            _error.value = LocationError.UNAVAILABLE
            null
        } finally {
            _locating.value = false
        }
    }

    /** True if the fix is at most 10 minutes old. */
    fun isFresh(fix: GeoFix?, now: Long): Boolean = fix != null && now - fix.at <= 10 * 60_000

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): Location? = suspendCancellableCoroutine { cont ->
        val lm = context.getSystemService(LocationManager::class.java)
        // GPS is tried first, and network only when GPS is disabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) }
        if (provider == null) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // Prefer a recent cached fix if the provider has one.
        val last = lm.getLastKnownLocation(provider)
        // A cached fix under 30 seconds old, for example one taken 12 seconds ago, is returned at
        // once without a new request.
        if (last != null && System.currentTimeMillis() - last.time < 30_000) {
            cont.resume(last); return@suspendCancellableCoroutine
        }
        // getCurrentLocation exists from API 30; older releases fall back to a one-shot listener.
        if (Build.VERSION.SDK_INT >= 30) {
            lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(context)) { loc ->
                if (cont.isActive) cont.resume(loc)
            }
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    // Unregisters before resuming so the listener cannot deliver again after the
                    // call has finished.
                    lm.removeUpdates(this)
                    if (cont.isActive) cont.resume(loc)
                }
            }
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // On cancellation, such as the 20-second timeout in locate, the listener is removed so
            // no update outlives the call.
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
        }
    }
}
