package ch.offgrid.android.domain

import ch.offgrid.android.data.SettingDao
import ch.offgrid.android.data.SettingEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.UUID

/**
 * App settings stored through [SettingDao]. Mirrored in a StateFlow so non-suspending readers
 * can check values synchronously; [put] writes through to the database.
 */
class Settings(private val dao: SettingDao, scope: CoroutineScope) {
    /**
     * Eagerly collects from construction, but until the DAO emits, readers see an empty map.
     */
    val values: StateFlow<Map<String, String>> = dao.observeAll()
        .map { rows -> rows.associate { it.key to it.value } }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    suspend fun get(key: String): String? = dao.get(key)

    /** [get] in the typed form that callers write as get<String>(key). */
    @Suppress("UNCHECKED_CAST")
    @JvmName("getAs")
    suspend fun <T> get(key: String): T? = dao.get(key) as T?

    suspend fun put(key: String, value: String) = dao.put(SettingEntity(key, value))

    suspend fun remove(key: String) = dao.remove(key)

    /** Boolean convenience with a fallback for unset or non-boolean values. */
    suspend fun bool(key: String, default: Boolean): Boolean {
        val v = get(key) ?: return default
        // Only exact lowercase "true" or "false" parse, so "TRUE" or "1" yields the default.
        return v.toBooleanStrictOrNull() ?: default
    }

    /** The stable install id, generated and stored on first use. */
    suspend fun installId(): String {
        get(INSTALL_ID)?.let { return it }
        // Stored so later calls return the same id. Removing INSTALL_ID makes the next call
        // generate a new one.
        val id = UUID.randomUUID().toString()
        put(INSTALL_ID, id)
        return id
    }

    /**
     * These strings are the stored keys, so changing one leaves existing rows under the old key
     * unread.
     */
    companion object {
        const val SHOW_ADVANCED = "show_advanced"
        const val BG_RECEIVE = "bg_receive"
        const val LINK_KIND = "link_kind"
        const val OWN_PUBLIC_KEY = "own_public_key"
        const val ONBOARDED = "onboarded"
        const val INSTALL_ID = "install_id"
        const val DISPLAY_NAME = "display_name"
        const val TRANSFER_TOKEN = "transfer_token"
        const val TRANSFER_DEVICE = "transfer_device"
        const val REPAIR_NOTICE = "repair_notice"
        const val VIBRATE = "vibrate"
    }
}
