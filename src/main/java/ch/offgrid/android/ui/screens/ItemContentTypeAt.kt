package ch.offgrid.android.ui.screens

/**
 * Maps an index to its item's content type; indices outside items throw.
 */
private fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { contentType(items[it]) }
