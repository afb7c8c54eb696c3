package ch.offgrid.android.ui.screens

/**
 * A key function that returns null for every item, whatever its argument.
 */
private val NullItemKey: (Any?) -> Any? = { null }
