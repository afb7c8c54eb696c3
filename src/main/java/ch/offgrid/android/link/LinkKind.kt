package ch.offgrid.android.link

/** The byte transport a link runs over. */
enum class LinkKind { SIMULATED, USB }
