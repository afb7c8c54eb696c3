package ch.offgrid.android.services

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.AppContainer
import ch.offgrid.android.link.BackgroundReceiveService
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkKind
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundReceiveTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val app = AppContainer(context)

    @After fun tearDown() = close(app)

    private fun <T : Any> eventually(get: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) get()?.let { return it } ?: Thread.sleep(50)
        throw AssertionError("timed out")
    }

    @Test
    fun serviceRunsWhileAUsbAntennaIsReadyAndTheSettingIsOn() {
        // The USB stand-in finds no device: a USB link to the simulated antenna stands in for a
        // plugged-in one.
        val usb = object : Link by app.simLink { override val kind = LinkKind.USB }
        AppContainer::class.java.getDeclaredField("usbLink").apply { isAccessible = true }.set(app, usb)
        app.setLinkKind(LinkKind.USB)
        val shadow = shadowOf(context)
        app.antenna.connect()
        app.antenna.state.await { it.ready && it.kind == LinkKind.USB }
        val started = eventually { shadow.nextStartedService }
        assertEquals(BackgroundReceiveService::class.java.name, started.component!!.className)

        // Stops recorded while the antenna was not ready yet are dropped; turning the setting
        // off stops the service.
        while (shadow.nextStoppedService != null) Unit
        runBlocking { app.settings.put("bg_receive", "false") }
        assertEquals(BackgroundReceiveService::class.java.name, eventually { shadow.nextStoppedService }.component!!.className)

        // The service itself goes to the foreground with its notification.
        val service = Robolectric.buildService(BackgroundReceiveService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
