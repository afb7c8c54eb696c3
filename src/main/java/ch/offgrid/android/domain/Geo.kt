/*
 * Computes great-circle distance and initial bearing between two latitude/longitude points on a
 * spherical earth, and turns distances, bearings, coordinates, accuracies and record ages into
 * short German display strings. Every function is stateless. Formatting uses Formats.LOCALE,
 * except the plain coordinate, which uses the root locale. Ages older than a day go to
 * Formats.listTime.
 */
package ch.offgrid.android.domain

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure geodesic + human-friendly formatting helpers. */
object Geo {

    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle distance in meters (haversine). */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val a1 = Math.toRadians(lat1)
        val a2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val sLat = sin(dLat / 2); val sLon = sin(dLon / 2)
        // x is the haversine of the central angle, and atan2 recovers that angle. Points one
        // degree of latitude apart come out at about 111,195 m.
        val x = sLat * sLat + cos(a1) * cos(a2) * sLon * sLon
        return 2.0 * EARTH_RADIUS_M * atan2(sqrt(x), sqrt(1 - x))
    }

    /** Initial great-circle bearing in degrees, 0°..360° (from true north). */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val a1 = Math.toRadians(lat1)
        val a2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(a2)
        val x = cos(a1) * sin(a2) - sin(a1) * cos(a2) * cos(dLon)
        val deg = Math.toDegrees(atan2(y, x))
        // atan2 gives -180..180, so -90 becomes 270.
        return (deg + 360.0) % 360.0
    }

    private val COMPASS = listOf(
        "Norden", "Nordosten", "Osten", "Südosten",
        "Süden", "Südwesten", "Westen", "Nordwesten",
    )

    fun compassName(deg: Double): String {
        val norm = ((deg % 360.0) + 360.0) % 360.0
        // Each name covers 45° centred on its direction. Because roundToInt rounds halves up,
        // 22.5° maps to Nordosten, and 350° gives 7.78, which rounds to 8 and wraps to Norden.
        val idx = (norm / 45.0).roundToInt() % 8
        return COMPASS[idx]
    }

    /** "320 m", "1.4 km", "12 km" */
    fun formatDistance(m: Double): String {
        val rounded = (m / 10).roundToLong() * 10
        // 994 m rounds to 990 m, while 996 m rounds to 1000 and falls through to kilometres.
        if (rounded < 1000) return "$rounded m"
        // Rounds to 100 m, so 1449 gives 1.4 km and 9960 gives 10.0, which prints as "10 km".
        val km = (m / 100).roundToLong() / 10.0
        return if (km < 10) "%.1f km".format(Formats.LOCALE, km) else "${km.roundToLong()} km"
    }

    /** Coordinate with hemisphere letters and five decimals, e.g. "48.13700° N, 11.57500° O". */
    fun formatCoordinate(lat: Double, lon: Double): String {
        val ns = if (lat < 0) "S" else "N"
        // Zero counts as north or east.
        val ew = if (lon < 0) "W" else "O"
        return "%.5f° %s, %.5f° %s".format(Formats.LOCALE, abs(lat), ns, abs(lon), ew)
    }

    fun formatLat(lat: Double): String =
        "%.5f° %s".format(Formats.LOCALE, abs(lat), if (lat < 0) "S" else "N")
    fun formatLon(lon: Double): String =
        "%.5f° %s".format(Formats.LOCALE, abs(lon), if (lon < 0) "W" else "O")

    /** Raw machine-friendly "lat, lon" in the root locale. */
    fun formatCoordinatePlain(lat: Double, lon: Double): String =
        "%.5f, %.5f".format(java.util.Locale.ROOT, lat, lon)

    /** GPS accuracy as a short badge: "±25 m". */
    fun formatAccuracy(m: Int): String = "±${m.coerceAtLeast(1)} m"

    /** Age of record as a coarse, surface-friendly string. */
    fun formatAgo(ms: Long, now: Long): String {
        // Integer division truncates, so 59 s and future timestamps both give "gerade eben".
        val diffMin = (now - ms) / 60_000
        return when {
            diffMin < 1 -> "gerade eben"
            diffMin < 60 -> "vor $diffMin Min."
            diffMin < 60 * 24 -> "vor ${diffMin / 60} Std."
            else -> Formats.listTime(ms, now)
        }
    }
}
