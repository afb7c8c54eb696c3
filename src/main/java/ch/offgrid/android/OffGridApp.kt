package ch.offgrid.android

import android.app.Application

/**
 * Holds the one [AppContainer] of this process. Built on first use, since its constructor blocks
 * on the settings.
 */
class OffGridApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
