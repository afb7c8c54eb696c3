package ch.offgrid.android.ui.screens

/**
 * Adapts a per-item key function to index lookup; out-of-range indices throw.
 */
private fun itemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { key(items[it]) }
