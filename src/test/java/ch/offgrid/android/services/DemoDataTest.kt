/*
 * Seeds demo data through DemoData on a ready simulated container. It checks each step: four
 * contacts with exactly these names, at least six messages, one group whose id matches the
 * returned one, and a new peer code that passes the off-grid QR check.
 */
package ch.offgrid.android.services

import ch.offgrid.android.DemoData
import ch.offgrid.android.domain.Pairing
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The demo menu's seeding on the simulated antenna's virtual peers. */
@RunWith(RobolectricTestRunner::class)
class DemoDataTest {
    private val app = readyContainer()

    @After fun tearDown() = close(app)

    @Test
    fun seedsContactsAGroupAndNewPeerCodes() = runBlocking {
        val demo = DemoData(app)
        demo.seedContacts().getOrThrow()
        val contacts = app.db.contacts().all()
        assertEquals(
            setOf("Anna Meier", "Luca Bernasconi", "Mia Frei", "Jonas Keller"),
            contacts.map { it.displayName }.toSet(),
        )
        // The bound is a minimum, so extra seeded messages still pass.
        assertTrue(app.db.messages().all().size >= 6)

        val group = demo.seedGroup().getOrThrow()
        // single() also fails if seeding created more than one group.
        assertEquals(group, app.db.groups().all().single().id)

        assertTrue(Pairing.looksLikeOffGridQr(demo.newPeerCode(DemoData.nextPeerName())))
    }
}
