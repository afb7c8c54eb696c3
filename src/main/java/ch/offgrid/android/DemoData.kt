package ch.offgrid.android

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.Messaging
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.obj
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Demo-Daten für die simulierte Antenne: virtuelle Kontakte, Nachrichtenverläufe
 * und eine Gruppe.
 */
class DemoData(private val app: AppContainer) {

    /** Legt Kontakte an – virtuelle Geräte der simulierten Antenne – samt kurzem Verlauf. */
    suspend fun seedContacts(): Result<Unit> = runCatching {
        // `check` throws, and `runCatching` turns that into a failed `Result` instead of an
        // exception for the caller.
        check(app.linkKind.value == LinkKind.SIMULATED) { "Demo-Daten nur mit simulierter Antenne" }
        // Warten, bis die Antenne bereit ist.
        app.antenna.state.first { it.ready }
        // Starter-Anzeigename, falls noch keiner gesetzt ist.
        if (app.settings.get("display_name") == null) app.settings.put("display_name", "Bergfex")

        val heltec = app.simDevice

        // --- Anna: mit Standort und automatischen Antworten ---
        val anna = pair(
            heltec.addVirtualPeer(
                name = "Anna Meier", rssi = -92,
                reply = listOf("Ja, ich warte hier. Es ist ziemlich windig.", "Alles klar, bis gleich!"),
                lat = 47.05812, lon = 8.31998,
            ),
        )
        // --- Luca: mit automatischer Antwort ---
        val luca = pair(
            heltec.addVirtualPeer(
                name = "Luca Bernasconi", rssi = -100,
                reply = listOf("Ja, bin in 30 Minuten dort."),
            ),
        )
        // --- Mia: wird weiter unten außer Reichweite gesetzt ---
        val mia = pair(
            heltec.addVirtualPeer(name = "Mia Frei", rssi = -110),
        )
        // --- Jonas ---
        pair(
            heltec.addVirtualPeer(name = "Jonas Keller", rssi = -100),
        )

        // Warten bis Anna, Luca und Mia aktiv sind.
        withTimeoutOrNull(8_000) {
            while (
                listOf(anna, luca, mia).any {
                    // A missing contact counts as not active too. After 8 s, `withTimeoutOrNull`
                    // gives up without an error, and seeding continues even if some contacts are
                    // still not active.
                    app.db.contacts().byId(it)?.state != "active"
                }
            ) delay(200)
        }
        // Warten, bis die Antenne keine ausstehenden Nachrichten mehr meldet.
        withTimeoutOrNull(5_000) {
            while (true) {
                val p = app.antenna.call("msg.pending")["pending"]
                // A missing or non-array "pending" value counts as nothing pending and ends the
                // wait.
                if (p !is JsonArray || p.isEmpty()) break
                delay(200)
            }
            // This extra pause still falls inside the 5 s limit, so a slow drain can cut it short.
            delay(500)
        }
        // Mia bleibt während der Demo außer Reichweite.
        app.db.contacts().byId(mia)?.let { heltec.setPeerInRange(it.deviceContactId, false) }

        // Vor- und Nachnamen, Signalstärke und zuletzt gesehen setzen.
        names(anna, "Anna", "Meier", rssi = -92, at = now - 60_000)
        names(luca, "Luca", "Bernasconi", rssi = -100, at = now - 5 * 60_000)
        // Yesterday at 19:12 in `Formats.ZONE`. The same value is Mia's last-seen time and the
        // send time of her message below.
        val miaSeen = ZonedDateTime.now(Formats.ZONE)
            .minusDays(1).with(LocalTime.of(19, 12)).toInstant().toEpochMilli()
        names(mia, "Mia", "Frei", rssi = -110, at = miaSeen)

        // Nachrichtenverläufe der drei Kontakte.
        val messages = app.db.messages()
        messages.insert(
            text(anna, "in", "Bin oben beim Gipfelkreuz. Hier gibt es keinen Handyempfang.", now - 12 * 60_000, read = true),
        )
        messages.insert(
            text(anna, "out", "Wir sind bei der Hütte und kommen in etwa 20 Minuten.", now - 11 * 60_000, MessageStatus.DELIVERED),
        )
        messages.insert(
            text(anna, "out", "Wartest du dort auf uns?", now - 9 * 60_000, MessageStatus.SENT),
        )
        messages.insert(
            text(anna, "in", "Ja, ich warte hier. Es ist ziemlich windig.", now - 2 * 60_000, read = false),
        )
        messages.insert(
            text(luca, "in", "Basislager erreicht.", now - 180 * 60_000, read = true),
        )
        messages.insert(
            text(mia, "out", "Wir starten morgen um 7 Uhr.", miaSeen, MessageStatus.DELIVERED),
        )
    }

    /**
     * Legt den Gruppenchat "Gipfeltour" mit Anna und Luca samt kurzem Verlauf an.
     * Voraussetzung: [seedContacts] wurde bereits ausgeführt (die beiden Kontakte existieren).
     */
    suspend fun seedGroup(): Result<Long> = runCatching {
        val contacts = app.db.contacts().all().filter { it.state == "active" }
        // `first` throws if no active contact has this exact display name, so this fails unless
        // `seedContacts` ran first.
        val anna = contacts.first { it.displayName == "Anna Meier" }
        val luca = contacts.first { it.displayName == "Luca Bernasconi" }
        // `getOrThrow` passes a failed group creation on as this call's failure.
        val group = app.messaging.createGroup("Gipfeltour", listOf(anna.id, luca.id)).getOrThrow()
        val messages = app.db.messages()
        // Eingehende Nachrichten der beiden Mitglieder direkt in die Datenbank schreiben.
        messages.insert(
            MessageEntity(
                groupId = group, direction = "in",
                kind = "text", text = "Treffpunkt ist die Hütte, alle einverstanden?",
                senderContactId = anna.id, senderName = anna.displayName, status = MessageStatus.DELIVERED,
                sentAt = now - 3 * 60_000, readAt = now,
            ),
        )
        messages.insert(
            MessageEntity(
                groupId = group, direction = "in",
                kind = "text", text = "Ja, bin in 30 Minuten dort.",
                senderContactId = luca.id, senderName = luca.displayName, status = MessageStatus.DELIVERED,
                sentAt = now - 60_000, readAt = now,
            ),
        )
        // Eigene Antwort in der Gruppe.
        messages.insert(
            MessageEntity(
                groupId = group, direction = "out",
                kind = "text", text = "Passt, bis gleich.",
                status = MessageStatus.SENT, sentAt = now,
            ),
        )
        group
    }

    /** Legt ein virtuelles Gerät mit dem Namen [name] an und liefert dessen Pairing-Code. */
    fun newPeerCode(name: String): String = app.simDevice.addVirtualPeer(
        name = name, rssi = -88,
        reply = listOf("Hallo! Schön, dass es klappt."),
        lat = 47.0561, lon = 8.312,
    )

    /** Setzt alle Kontakte auf dem simulierten Gerät in oder außer Reichweite. */
    suspend fun setAllInRange(inRange: Boolean) {
        // This covers every stored contact, whatever its state.
        app.db.contacts().all().forEach { app.simDevice.setPeerInRange(it.deviceContactId, inRange) }
    }

    private suspend fun pair(qr: String): Long {
        app.antenna.call("pair.begin")
        val r = app.antenna.call("pair.complete", buildJsonObject { put("qr", qr) })
        // Both `!!` throw if the reply has no contact or the antenna has no device id yet. The
        // caller's `runCatching` catches that.
        val contact = r.obj("contact")!!
        val deviceId = app.antenna.state.value.deviceId!!
        val id = app.messaging.upsertFromDevice(deviceId, contact, false)
        // Dem frisch gepaarten Kontakt sofort einen Ping senden.
        val deviceContactId = app.db.contacts().byId(id)!!.deviceContactId
        app.antenna.call("msg.send", Messaging.pingArgs(deviceContactId))
        return id
    }

    private suspend fun names(id: Long, first: String, last: String, rssi: Int, at: Long) {
        // If the contact is not found, nothing is changed.
        val c = app.db.contacts().byId(id) ?: return
        app.db.contacts().update(c.copy(firstName = first, lastName = last, lastRssi = rssi, lastSeenAt = at))
    }

    /**
     * `readAt` is set only for incoming messages marked read. Outgoing messages always get null.
     */
    private fun text(contactId: Long, dir: String, text: String, at: Long, status: Int = MessageStatus.DELIVERED, read: Boolean = true) =
        MessageEntity(
            contactId = contactId, direction = dir, kind = "text",
            text = text, status = status, sentAt = at, readAt = if (dir == "in" && read) at else null,
        )

    /**
     * A getter, not a stored value: each use reads the clock again, so every `now - n * 60_000` is
     * measured from the moment that line runs. For example, `now - 12 * 60_000` is twelve minutes
     * before that insert.
     */
    private val now get() = System.currentTimeMillis()

    companion object {
        private var next = 0
        private val names = listOf("Lea Brunner", "Noah Steiner", "Elena Graf", "Timo Wyss", "Sara Huber")
        // `next` lives in the companion, so every instance shares it. Names cycle in list order,
        // and the sixth call returns "Lea Brunner" again.
        fun nextPeerName(): String = names[next++ % names.size]
    }
}
