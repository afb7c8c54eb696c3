package ch.offgrid.android.domain

/** A location snapshot: coordinates, accuracy in meters and capture time. */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int,
    val at: Long,
)
