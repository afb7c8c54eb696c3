package ch.offgrid.android.ui.screens

/**
 * Exactly two roles, SHOW and SCAN, visible only within this module.
 */
internal enum class PairRole { SHOW, SCAN }
