/*
 * Checks Settings over an in-memory database: get on a missing key, bool with a default, plain
 * string values, a stable install id, removal, and the values flow that mirrors the stored keys.
 * Settings gets its own IO scope, which is cancelled before the database is closed.
 */
package ch.offgrid.android.domain

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.data.OffGridDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun putGetBoolDefaultsInstallIdAndValues() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OffGridDatabase::class.java)
            .allowMainThreadQueries().build()
        val scope = CoroutineScope(Dispatchers.IO)
        val settings = Settings(db.settings(), scope)
        try {
            assertNull(settings.get("vibrate"))
            // With no stored value, bool returns the default it is given.
            assertTrue(settings.bool("vibrate", default = true))
            settings.put("vibrate", "false")
            assertFalse(settings.bool("vibrate", default = true))
            // Only exact "true"/"false" parse; anything else falls back to the default.
            settings.put("vibrate", "TRUE")
            assertTrue(settings.bool("vibrate", default = true))
            settings.put("vibrate", "true")
            settings.put("display_name", "Bergfex")
            assertEquals("Bergfex", settings.get<String>("display_name"))
            // Two calls return the same id, and the id is stored under Settings.INSTALL_ID next to
            // the other keys.
            val id = settings.installId()
            assertEquals(id, settings.installId())
            val expected = mapOf("vibrate" to "true", "display_name" to "Bergfex", Settings.INSTALL_ID to id)
            // values may lag behind put, so the test waits up to 5 s for the first map equal to
            // all three entries.
            assertEquals(expected, withTimeout(5000) { settings.values.first { it == expected } })
            settings.remove("display_name")
            assertNull(settings.get("display_name"))
            // After remove, the flow must reach the same map minus display_name.
            assertEquals(expected - "display_name", withTimeout(5000) { settings.values.first { "display_name" !in it } })
        } finally {
            scope.cancel(); db.close()
        }
    }
}
