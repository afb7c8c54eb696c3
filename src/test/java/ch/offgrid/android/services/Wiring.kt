package ch.offgrid.android.services

import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.AppContainer
import ch.offgrid.android.link.LinkKind
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** AppContainer as the app builds it, on the simulated antenna. */
fun simulatedContainer(): AppContainer {
    val app = AppContainer(ApplicationProvider.getApplicationContext())
    app.setLinkKind(LinkKind.SIMULATED)
    return app
}

/** [simulatedContainer], connected until the antenna is ready. */
fun readyContainer(): AppContainer = simulatedContainer().also { app ->
    app.antenna.connect()
    app.antenna.state.await { it.ready }
}

fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(test) } }

/** Pairs a new virtual peer through [AppContainer.pairing]; returns the confirmed contact's id. */
fun pairPeer(app: AppContainer, name: String): Long {
    app.pairing.begin()
    app.pairing.state.await { it.qr != null }
    app.pairing.complete(app.simDevice.addVirtualPeer(name = name, rssi = -90))
    val id = app.pairing.state.await { it.confirmedContactId != null }.confirmedContactId!!
    app.pairing.finish()
    return id
}

fun close(app: AppContainer) {
    app.scope.cancel()
    app.db.close()
}
