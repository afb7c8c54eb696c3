package ch.offgrid.android

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.room.Room
import ch.offgrid.android.analytics.Analytics
import ch.offgrid.android.crypto.KeystoreUnlockTokenSource
import ch.offgrid.android.data.MIGRATION_1_2
import ch.offgrid.android.data.MIGRATION_2_3
import ch.offgrid.android.data.MIGRATION_3_4
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.domain.AntennaManager
import ch.offgrid.android.domain.BackupService
import ch.offgrid.android.domain.LocationService
import ch.offgrid.android.domain.MessageNotifier
import ch.offgrid.android.domain.Messaging
import ch.offgrid.android.domain.Pairing
import ch.offgrid.android.domain.Settings
import ch.offgrid.android.link.BackgroundReceiveService
import ch.offgrid.android.link.Link
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.hardwareLink
import ch.offgrid.android.link.sim.SimFlashStore
import ch.offgrid.android.link.sim.SimulatedHeltec
import ch.offgrid.android.link.sim.SimulatedLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.UUID

/** Wires the data layer, settings, antenna, messaging and pairing services. */
class AppContainer(private val context: Context) {
    // Supervisor so one failed child coroutine does not cancel the rest of the scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val db = Room.databaseBuilder(context, OffGridDatabase::class.java, "offgrid.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
        .build()

    val settings = Settings(db.settings(), scope)

    // Simulator link: in-app simulated device.
    val simDevice = SimulatedHeltec(SimFlashStore(File(context.filesDir, "sim-heltec.json")), scope)
    val simLink = SimulatedLink(simDevice)

    /** The real USB link. */
    private val usbLink: Link = hardwareLink(context)

    /**
     * Blocks the constructing thread until the stored choice is read, and relies on settings being
     * declared above. No stored value falls back to defaultLinkKind(); a stored name that is not a
     * LinkKind makes valueOf throw.
     */
    private val _linkKind = MutableStateFlow(
        runBlocking { settings.get("link_kind") }
            ?.let { LinkKind.valueOf(it) }
            ?: defaultLinkKind(),
    )

    val linkKind: StateFlow<LinkKind> = _linkKind.asStateFlow()

    /** Drives the link currently selected by [linkKind]. */
    val antenna = AntennaManager(
        scope = scope,
        linkProvider = { if (_linkKind.value == LinkKind.SIMULATED) simLink else usbLink },
        tokenSource = KeystoreUnlockTokenSource(),
        settings = settings,
        log = { line -> Log.d("OffGridLink", line) },
    )

    private val analyticsPrefs =
        context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    val analytics = Analytics("", scope, distinctId = {
        analyticsPrefs.getString(ANALYTICS_ID, null) ?: run {
            // First use: mint a random id and remember it.
            val id = UUID.randomUUID().toString()
            // apply() writes in the background; the id is returned right away.
            analyticsPrefs.edit().putString(ANALYTICS_ID, id).apply()
            id
        }
    })

    val notifier = MessageNotifier(context, db)
    val messaging = Messaging(
        db = db,
        antenna = antenna,
        scope = scope,
        settings = settings,
        // On an incoming message: vibrate (if enabled) and post a notification.
        onIncoming = { message ->
            vibrate()
            scope.launch { notifier.onIncoming(message) }
        },
        track = analytics::track,
    )
    /**
     * Declared after messaging, because its store calls messaging.upsertFromDevice.
     */
    val pairing = Pairing(
        antenna = antenna,
        store = object : Pairing.Store {
            override suspend fun save(deviceId: String, contact: JsonObject): Long =
                messaging.upsertFromDevice(deviceId, contact, keepName = false)

            override fun contactState(contactId: Long): Flow<String?> =
                db.contacts().observe(contactId).map { it?.state }
        },
        scope = scope,
        track = analytics::track,
    )
    /**
     * The lambda reads the current link kind on each call, so it follows later setLinkKind
     * changes.
     */
    val location = LocationService(context) { _linkKind.value == LinkKind.SIMULATED }
    val backup = BackupService(db, settings, antenna)

    init {
        // Set here, after every property is built, because messaging is declared after antenna.
        antenna.listener = messaging
        // While a real (USB) device is ready and background receiving is not
        // turned off, keep the foreground service running (see BackgroundReceiveService).
        scope.launch {
            // combine emits only after both flows have emitted once. A missing bg_receive key
            // counts as enabled; only the exact string "false" turns it off.
            combine(antenna.state, settings.values) { state, eff ->
                state.ready && state.kind == LinkKind.USB &&
                    eff["bg_receive"] != "false"
            }.collect { active ->
                if (active) BackgroundReceiveService.start(context)
                else BackgroundReceiveService.stop(context)
            }
        }
    }

    /** Forgets this device's analytics ID; a new one is minted on next use. */
    fun resetAnalyticsId() {
        analyticsPrefs.edit().remove(ANALYTICS_ID).apply()
    }

    /**
     * The disconnect runs while _linkKind still names the old link, because linkProvider reads
     * _linkKind at each call rather than capturing it.
     */
    fun setLinkKind(kind: LinkKind) {
        antenna.disconnect()
        _linkKind.value = kind
        // Saved asynchronously, so the in-memory choice takes effect before it is written to
        // settings.
        scope.launch { settings.put("link_kind", kind.name) }
    }

    private fun vibrate() {
        scope.launch {
            // Defaults to off, so there is no vibration until the setting is stored. The settings
            // read suspends, so it runs in scope instead of inside onIncoming.
            if (settings.bool("vibrate", default = false)) {
                context.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    private fun defaultLinkKind(): LinkKind {
        // Any one of these build markers counts as an emulator.
        val isEmulator =
            Build.FINGERPRINT.contains("generic") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.PRODUCT.contains("sdk")
        return if (isEmulator) LinkKind.SIMULATED else LinkKind.USB
    }

    private companion object {
        const val ANALYTICS_ID = "distinct_id"
    }
}
