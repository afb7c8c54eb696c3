/*
 * Saves and restores a SimFlash as JSON in one file; with a null file every call does nothing, and
 * load gives null when the file is absent or cannot be read or parsed.
 */
package ch.offgrid.android.link.sim

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// persists a [SimFlash] to a single JSON file.
class SimFlashStore(private val file: File?) {
    private val json = Json {
        // Unknown keys are skipped on load, and default values are still written on save.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): SimFlash? {
        val f = file ?: return null
        if (!f.exists()) return null
        return runCatching { json.decodeFromString<SimFlash>(f.readText()) }.getOrNull()
    }

    fun save(flash: SimFlash) {
        val f = file ?: return
        f.writeText(json.encodeToString(flash))
    }

    fun wipe() {
        file?.delete()
    }
}
