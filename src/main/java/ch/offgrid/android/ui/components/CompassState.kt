package ch.offgrid.android.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable compass state: the current [heading] (null until set) and an [unreliable] flag.
 */
class CompassState(
    val available: Boolean,
) {
    /**
     * Setters are internal, so only this module changes the state; available stays fixed.
     */
    var heading: Double? by mutableStateOf(null)
        internal set

    var unreliable: Boolean by mutableStateOf(false)
        internal set
}
