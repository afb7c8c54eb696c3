/*
 * Drives AntennaManager against the simulated antenna over a SimulatedLink. The first connect
 * provisions a new device, and later connects unlock it with the phone's token. The tests cover
 * heartbeat, link loss, relocking, refused tokens and rate limiting, transfer tokens, factory
 * reset, and mesh and lab settings. The simulator keeps its flash in a temp JSON file, so
 * restartSim builds a new, locked instance over the same stored state. The token source reads the
 * mutable token field each time it is asked, which lets a test swap tokens between attempts.
 */
package ch.offgrid.android.domain.antenna

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.crypto.UnlockTokenSource
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.domain.AntennaError
import ch.offgrid.android.domain.AntennaListener
import ch.offgrid.android.domain.AntennaManager
import ch.offgrid.android.domain.AntennaPhase
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.ResetResult
import ch.offgrid.android.domain.Settings
import ch.offgrid.android.link.Incoming
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.hardwareLink
import ch.offgrid.android.link.sim.SimFlashStore
import ch.offgrid.android.link.sim.SimulatedHeltec
import ch.offgrid.android.link.sim.SimulatedLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The antenna session against the simulated antenna, wired as AppContainer wires it. */
@RunWith(RobolectricTestRunner::class)
class AntennaManagerTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope shared by
     * settings, the simulator and the manager.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OffGridDatabase::class.java)
        .allowMainThreadQueries().build()
    private val settings = Settings(db.settings(), scope)
    /**
     * createTempFile reserves a unique path and the file is deleted at once, so the flash store
     * starts with no file.
     */
    private val flash = File.createTempFile("sim-heltec", ".json").also { it.delete() }
    /**
     * The default link factory in manager reads this var each time it is called. After restartSim,
     * the next connect therefore reaches the new instance.
     */
    private var sim = SimulatedHeltec(SimFlashStore(flash), scope)
    /**
     * Thirty-two bytes of value 1. Tests swap in arrays filled with 2, 3 or 4 to present a
     * different phone token.
     */
    private var token = ByteArray(32) { 1 }
    /**
     * Counts onReady calls. Being a StateFlow, it can be waited on with first.
     */
    private val readyCalls = MutableStateFlow(0)

    private val listener = object : AntennaListener {
        override suspend fun onReady(antenna: AntennaManager, deviceId: String) { readyCalls.update { it + 1 } }
        override suspend fun onDeviceRebooted() {}
        override suspend fun onEvent(event: Incoming.Event) {}
    }

    private fun manager(link: () -> Link = { SimulatedLink(sim) }) =
        AntennaManager(scope, link, UnlockTokenSource { token }, settings).also { it.listener = listener }

    /** A restart of the simulated antenna: the same flash, locked again. */
    private fun restartSim() { sim = SimulatedHeltec(SimFlashStore(flash), scope) }

    /**
     * The state flow replays its current value, so a state that already passes test returns at
     * once. Otherwise this waits up to 20 s.
     */
    private fun AntennaManager.await(test: (AntennaState) -> Boolean): AntennaState =
        runBlocking { withTimeout(20_000) { state.first(test) } }

    /** Waits until the listener heard onReady [n] times. */
    private fun awaitReadyCalls(n: Int) = runBlocking { withTimeout(5_000) { readyCalls.first { it == n } } }

    /** Connects and waits for the attempt to start, then to end in [test]'s state. */
    private fun AntennaManager.connectUntil(test: (AntennaState) -> Boolean): AntennaState {
        connect()
        // Waiting for busy first keeps a state left from the previous attempt, such as an earlier
        // ERROR, from passing test before the new attempt has begun.
        await { it.busy }
        return await(test)
    }

    private fun AntennaManager.connectReady() = connectUntil { it.ready }

    @After fun tearDown() {
        // The scope is cancelled before the database and the flash file are removed.
        scope.cancel()
        db.close()
        flash.delete()
    }

    @Test fun connectsNewDeviceByProvisioningThenUnlocksItAfterRestart() {
        // The display name stored before the first connect shows up as the device name set during
        // provisioning.
        runBlocking { settings.put("display_name", "Anna") }
        val m = manager()
        val s = m.connectReady()
        assertEquals(LinkKind.SIMULATED, s.kind)
        assertEquals(sim.deviceIdHex, s.deviceId)
        assertEquals("Anna", s.deviceName)
        assertEquals("unlocked", s.deviceState)
        assertEquals(1, s.unlockCount)
        // Provisioning leaves own_public_key in the settings.
        assertTrue(runBlocking { settings.get("own_public_key") } != null)
        m.disconnect()
        assertEquals(AntennaPhase.DISCONNECTED, m.state.value.phase)
        // Once disconnected, calls fail with LinkClosedException instead of waiting.
        assertThrows(LinkClosedException::class.java) { runBlocking { m.call("sys.ping") } }

        restartSim()
        val again = m.connectReady()
        // The restarted antenna starts locked. Unlocking it with the same token brings the count
        // to 2.
        assertEquals(2, again.unlockCount)
        // onReady fires once per time the manager reaches ready, so twice here.
        awaitReadyCalls(2)
    }

    @Test fun usbStandInShowsNoDevice() {
        // This factory yields a USB link that finds no device in this test, so the attempt ends in
        // ERROR with NO_DEVICE and kind USB.
        val m = manager { hardwareLink(ApplicationProvider.getApplicationContext()) }
        m.connect()
        val s = m.await { it.phase == AntennaPhase.ERROR }
        assertEquals(AntennaError.NO_DEVICE, s.error)
        assertEquals(LinkKind.USB, s.kind)
    }

    @Test fun heartbeatKeepsTheVaultOpenAndALostLinkIsLookedForAgain() {
        val link = SimulatedLink(sim)
        val m = manager { link }
        m.connectReady()
        // The lock timeout is set to 2 s. Sleeping 3.5 s, well past it, while unlockCount stays 1
        // and lastLock stays null shows the heartbeat kept the vault open.
        runBlocking { m.call("sec.set_policy", buildJsonObject { put("lock_timeout_s", 2) }) }
        Thread.sleep(3_500)
        assertEquals(1, m.state.value.unlockCount)
        assertNull(m.state.value.lastLock)
        link.unplug()
        assertEquals(AntennaError.LOST, m.await { it.phase == AntennaPhase.ERROR }.error)
        // Plugging the link back in is enough. The manager reconnects without another connect
        // call.
        link.pluggedIn = true
        m.await { it.ready }
    }

    @Test fun relocksAfterLockEventAndReboot() {
        val m = manager()
        m.connectReady()
        runBlocking { m.call("sec.lock") }
        // After sec.lock the manager unlocks again by itself: the count rises to 2 and the lock
        // reason is recorded as lock.
        val relocked = m.await { it.ready && it.unlockCount == 2 }
        assertEquals("lock", relocked.lastLock?.reason)
        runBlocking { m.call("sys.reboot") }
        // A reboot relocks the antenna as well; the count reaches 3 with reason restart.
        val rebooted = m.await { it.ready && it.unlockCount == 3 }
        assertEquals("restart", rebooted.lastLock?.reason)
    }

    @Test fun refusedTokenBacksOffThenRetries() {
        val m = manager()
        m.connectReady()
        m.disconnect()
        restartSim()
        val right = token
        // After the restart only the antenna knows the first token, so a token of 2s is refused.
        token = ByteArray(32) { 2 }
        repeat(3) {
            // Each connectUntil starts a new attempt. The first three refusals report
            // UNLOCK_FAILED.
            assertEquals(AntennaError.UNLOCK_FAILED, m.connectUntil { it.phase == AntennaPhase.ERROR }.error)
        }
        // The fourth attempt is refused as RATE_LIMITED, with the antenna's code and a retry time
        // in the future.
        val limited = m.connectUntil { it.phase == AntennaPhase.ERROR }
        assertEquals(AntennaError.RATE_LIMITED, limited.error)
        assertEquals("E_RATE_LIMITED", limited.errorCode)
        assertTrue(limited.retryAt!! > System.currentTimeMillis())
        // The retry at retryAt connects again on its own.
        token = right
        // No connect call follows. The scheduled retry at retryAt has to fall within await's 20 s.
        assertEquals(2, m.await { it.ready }.unlockCount)
    }

    @Test fun importedTransferTokenUnlocksThenRotates() {
        val m = manager()
        val id = m.connectReady().deviceId!!
        m.disconnect()
        restartSim()
        runBlocking {
            // The first token, which the antenna still holds, is offered as a transfer token for
            // this device id. The phone's own token now differs.
            settings.put("transfer_token", OgCrypto.b64(token))
            settings.put("transfer_device", id)
        }
        token = ByteArray(32) { 3 }
        m.connectReady()
        // After unlocking with the transfer token, the manager removes it from the settings.
        assertNull(runBlocking { settings.get("transfer_token") })
        m.disconnect()
        restartSim()
        // With no transfer token left, this unlock must succeed on the phone's own token of 3s, so
        // the antenna now holds that one.
        m.connectReady()
    }

    @Test fun factoryResetWithWrongThenRightTokenSetsUpAgain() {
        val m = manager()
        m.connectReady()
        val right = token
        token = ByteArray(32) { 4 }
        // A wrong token makes the reset report WRONG_PHONE. Only the right token resets the
        // antenna.
        assertEquals(ResetResult.WRONG_PHONE, runBlocking { m.factoryReset() })
        token = right
        assertEquals(ResetResult.DONE, runBlocking { m.factoryReset() })
        assertTrue(runBlocking { m.awaitSetUp() })
        // After the reset the antenna is set up again: unlockCount reaches 2 and onReady has fired
        // twice.
        assertEquals(2, m.state.value.unlockCount)
        awaitReadyCalls(2)
    }

    @Test fun setMeshAndSetLabReadBack() {
        val m = manager()
        m.connectReady()
        val mesh = runBlocking { m.setMesh(buildJsonObject { put("hop_default", 5); put("relay_enabled", false) }) }
        assertEquals(5, mesh.hopDefault)
        val lab = runBlocking { m.setLab(buildJsonObject { putJsonArray("ignore_nodes") { add(JsonPrimitive("04e1")) } }) }
        // The node id is stored in upper case, 04e1 becoming 04E1.
        assertEquals(listOf("04E1"), lab.ignoreNodes)
        // refreshInfo reloads mesh and lab into the state, where the same values must appear.
        runBlocking { m.refreshInfo() }
        val s = m.state.value
        assertEquals(5, s.mesh?.hopDefault)
        assertEquals(false, s.mesh?.relayEnabled)
        assertEquals(listOf("04E1"), s.lab?.ignoreNodes)
        assertTrue("tx_packets" in runBlocking { m.radioStats() })
    }
}
