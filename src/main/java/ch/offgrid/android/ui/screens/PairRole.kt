package ch.offgrid.android.ui.screens

/**
 * Exactly two roles, SHOW and SCAN.
 */
enum class PairRole { SHOW, SCAN }
