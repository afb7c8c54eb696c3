/*
 * Turns a stored message row into German display text: a status phrase, a readable failure reason
 * and an ordered list of label/value rows for a detail view. status decides by direction first,
 * then by status, and for sent messages by device state and group. rows calls status and reason,
 * then adds only the radio fields that are non-null, picking incoming or outgoing fields by
 * direction. failedBeforeSending decides whether a failure reads as not sent or not delivered. The
 * object keeps no state.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus

/** Antennenfeld -> Nutzertext. */
object MessageDetails {

    /**
     * Incoming rows read as received whatever their status; recipient is used only for WAITING and
     * falls back to a generic word when null.
     */
    fun status(m: MessageEntity, recipient: String? = null): String = if (m.direction == "in") {
        "Empfangen"
    } else when (m.status) {
        MessageStatus.LOCAL_QUEUED -> "Auf dem Handy, noch nicht an der Antenne"
        MessageStatus.DEVICE_QUEUED -> "In der Warteschlange der Antenne"
        MessageStatus.SENT -> when {
            // The checks run in order, so a group message whose deviceState is "relayed" shows the
            // relayed text, not the group text.
            m.deviceState == "relayed" -> "Von einem anderen Gerät weitergeleitet"
            m.deviceState == "retrying" -> "Gesendet, wird wiederholt"
            m.groupId != null -> "An die Gruppe gesendet"
            else -> "Gesendet, noch keine Bestätigung"
        }
        MessageStatus.DELIVERED -> if (m.deliveredOffline) "Zugestellt, während offline" else "Zugestellt"
        // For example, "E_RADIO" or "no_group" gives "Nicht gesendet", while "timeout" or a null
        // reason gives "Nicht zugestellt".
        MessageStatus.FAILED -> if (failedBeforeSending(m.failReason)) "Nicht gesendet" else "Nicht zugestellt"
        MessageStatus.WAITING -> "Wartet auf " + (recipient ?: "Empfänger")
        else -> "Unbekannt"
    }

    /** Fehlergruppen: harter Ablehnungscode der Antenne -> NICHT gesendet.
     *  Client-seitige Absagen (no_contact, no_group) zaehlen dazu. */
    fun failedBeforeSending(reason: String?): Boolean =
        reason != null && (reason.startsWith("E_") || reason == "no_contact" || reason == "no_group")

    /** Roher Grund (Antennenschluessel, Clientabsage oder clientvergebener Lieferschluessel) -> Text. */
    fun reason(reason: String?): String? = when (reason) {
        // A null reason yields null so that rows can skip the reason row.
        null -> null
        "E_NO_SUCH_CONTACT", "no_contact" -> "Kontakt ist nicht auf der Antenne"
        "contact_deleted" -> "Kontakt auf der Antenne gelöscht"
        "timeout", "no_ack" -> "Keine Bestätigung nach allen Versuchen"
        "locked" -> "Die Antenne wurde gesperrt"
        "E_TOO_LONG" -> "Zu lang für ein Funkpaket"
        "E_RADIO" -> "Funkmodul der Antenne nicht bereit"
        "radio_error" -> "Funkfehler der Antenne"
        "lost" -> "Die Antenne kennt die Nachricht nicht mehr (Neustart oder neu verbunden)"
        "cancelled" -> "Abgebrochen"
        "no_group", "E_NO_SUCH_GROUP" -> "Gruppe ist nicht auf der Antenne"
        "E_INVALID_ARG" -> "Die Antenne hat die Nachricht abgelehnt"
        "E_BUSY" -> "Zähler aufgebraucht, bitte neu koppeln"
        else -> reason // unbekannte Schlüssel zeigen wir roh
    }

    /** Funktechnische Details in einheitlicher Reihenfolge; nur Felder mit einem Wert werden aufgenommen. */
    fun rows(m: MessageEntity, recipient: String? = null): List<Pair<String, String>> = buildList {
        add("Status" to status(m, recipient))
        // The reason row appears only for FAILED messages; unknown keys pass through raw, so any
        // non-null failReason there produces a row.
        reason(m.failReason)?.takeIf { m.status == MessageStatus.FAILED }?.let { add("Grund" to it) }
        m.hops?.let { add("Hops" to hops(it)) }
        // Any direction other than "in" is treated as outgoing.
        if (m.direction == "in") {
            m.rssi?.let { add("RSSI" to "$it dBm") }
            m.snr?.let { add("SNR" to String.format(Formats.LOCALE, "%.1f dB", it)) }
            // For example, retry 0 shows "Erste Sendung" and retry 2 shows "Wiederholung 2".
            m.retry?.let { add("Empfangene Sendung" to if (it == 0) "Erste Sendung" else "Wiederholung $it") }
        } else {
            m.retry?.let { add("Wiederholungen" to it.toString()) }
            m.rttMs?.let { add("Zeit bis Bestätigung" to duration(it)) }
            m.bytesOnAir?.let { add("Bytes auf Funk" to "$it B") }
            // Sendezeit als Näherung mit "≈"
            m.airtimeMs?.let { add("Sendezeit pro Versuch" to "≈ $it ms") }
        }
        // The compression and counter rows come last for both directions.
        m.compressed?.let { add("Komprimiert (OGZ1)" to if (it) "Ja" else "Nein") }
        m.ctr?.let { add("Zähler" to it.toString()) }
    }

    /** Gibt es fuer diese Zeile ueberhaupt funktechnische Details? */
    fun hasRadioDetails(m: MessageEntity): Boolean = listOf(
        m.hops, m.rssi, m.snr, m.retry, m.rttMs, m.compressed, m.bytesOnAir,
    ).any { it != null }

    /**
     * For example, 3 gives "3 Weiterleitungen"; negative values also fall through to the plural
     * branch.
     */
    private fun hops(n: Int): String = when (n) {
        0 -> "Direkt"
        1 -> "1 Weiterleitung"
        else -> "$n Weiterleitungen"
    }

    /**
     * For example, 999 gives "999 ms", and 1500 gives 1.5 seconds with one decimal in
     * Formats.LOCALE.
     */
    private fun duration(ms: Int): String = if (ms < 1000) "$ms ms"
    else String.format(Formats.LOCALE, "%.1f s", ms / 1000.0)
}
