package ch.offgrid.android.services

import ch.offgrid.android.domain.Pairing
import ch.offgrid.android.domain.PairingError
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing as AppContainer wires it, against the simulated antenna and a virtual peer. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = readyContainer()

    @After fun tearDown() = close(app)

    @Test
    fun scannedVirtualPeerBecomesAnActiveContact() = runBlocking {
        val pairing = app.pairing
        pairing.begin()
        val shown = pairing.state.await { it.qr != null }
        assertTrue(Pairing.looksLikeOffGridQr(shown.qr!!))

        val code = app.simDevice.addVirtualPeer(name = "Anna Meier", rssi = -90)
        pairing.complete(code)
        // The peer scans back, the antenna reports the contact active.
        val done = pairing.state.await { it.confirmedContactId != null && it.pingSent }
        assertEquals("Anna Meier", done.scannedName)
        assertEquals(done.scannedContactId, done.confirmedContactId)
        assertEquals("active", app.db.contacts().byId(done.confirmedContactId!!)!!.state)

        // The antenna closed its pairing session: complete renews it once, and the simulated
        // antenna takes a peer code only once.
        pairing.complete(code)
        val used = pairing.state.await { it.error != null }
        assertEquals(PairingError.CODE_USED, used.error)
        assertTrue(used.codeRenewed)

        pairing.clearError()
        pairing.complete("not a pairing code")
        assertEquals(PairingError.INVALID_QR, pairing.state.await { it.error != null }.error)
    }
}
