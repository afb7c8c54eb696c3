package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import ch.offgrid.android.ui.back
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Result of a read that may still be pending: [Loading], [Found] with its
 *  value, or [Gone] when nothing was found. */
sealed interface Lookup<out T> {
    /**
     * Typed as Nothing; with out T this fits every Lookup<T>.
     */
    data object Loading : Lookup<Nothing>
    data object Gone : Lookup<Nothing>
    data class Found<T>(val value: T) : Lookup<T>
}

/** The found value, or null when the row is gone. */
val <T> Lookup<T>.found: T?
    get() = (this as? Lookup.Found<T>)?.value

/** Navigates back once [gone] is true, but only while this screen is the current back-stack entry. */
@Composable
fun LeaveWhenGone(gone: Boolean, nav: NavHostController) {
    val entry = LocalLifecycleOwner.current
    // Keyed on gone: recomposing with an unchanged value never navigates again.
    LaunchedEffect(gone) {
        // Identity check stops a covered or already-leaving screen from popping another entry.
        if (gone && nav.currentBackStackEntry === entry) nav.back()
    }
}

/** Map a Flow<T?> to Flow<Lookup<T>>, mapping null to [Lookup.Gone]. */
fun <T : Any> Flow<T?>.asLookup(): Flow<Lookup<T>> =
    map { if (it == null) Lookup.Gone else Lookup.Found(it) }
