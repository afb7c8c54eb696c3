package ch.offgrid.android.ui.screens

/** Result of a read that may still be pending: [Loading], [Found] with its
 *  value, or [Gone] when nothing was found. */
internal sealed interface Lookup<out T> {
    /**
     * Typed as Nothing; with out T this fits every Lookup<T>.
     */
    data object Loading : Lookup<Nothing>
    data object Gone : Lookup<Nothing>
    data class Found<T>(val value: T) : Lookup<T>
}
