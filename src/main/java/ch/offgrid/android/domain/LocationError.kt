package ch.offgrid.android.domain

/** Ways fetching a position can fail. */
enum class LocationError { DENIED, TIMEOUT, UNAVAILABLE, NO_MAPS_APP }
