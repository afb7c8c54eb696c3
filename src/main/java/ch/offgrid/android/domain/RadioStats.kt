/*
 * Turns a JSON object of radio counters into display rows. rows first walks LABELS in list order,
 * then appends every other key sorted by name. Both passes go through format, which keeps only
 * unquoted numeric primitives.
 */
package ch.offgrid.android.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale
import kotlin.math.floor

/** Radio statistics counters with German labels. Unknown numeric fields still show. */
object RadioStats {
    /**
     * The list order is the display order of known rows, and the keys must match the JSON keys
     * exactly.
     */
    val LABELS: List<Pair<String, String>> = listOf(
        "tx_packets" to "Gesendete Pakete",
        "rx_packets" to "Empfangene Pakete",
        "relayed" to "Weitergeleitet",
        "relay_suppressed" to "Weiterleitung unterdrückt",
        "relay_dropped" to "Weiterleitung verworfen",
        "rate_limit_drops" to "Verworfen (Ratenlimit)",
        "acks_sent" to "Bestätigungen gesendet",
        "acks_received" to "Bestätigungen empfangen",
        "retries" to "Wiederholungen",
        "resends" to "Erneut gesendet (wartend)",
        "rx_crc_errors" to "CRC-Fehler",
        "rx_tag_failures" to "Authentifizierung fehlgeschlagen",
        "rx_malformed" to "Fehlerhafte Pakete",
        "rx_dedupe_drops" to "Duplikate verworfen",
        "cad_scans" to "Kanalprüfungen",
        "cad_busy" to "Kanal belegt",
        "tx_airtime_ms_total" to "Sendezeit gesamt (ms)",
        "tx_duty_cycle_max_percent" to "Duty Cycle max. (%)",
        "locked_buffered" to "Gepuffert während gesperrt",
        "locked_expired" to "Puffer abgelaufen",
        "radio_failures" to "Funkfehler",
        "radio_timeouts" to "Funk-Zeitüberschreitungen",
        "dropped_events" to "Verlorene Ereignisse",
        "dropped_acks" to "Verlorene Bestätigungen",
        "last_rssi" to "Letzter RSSI (dBm)",
        "last_snr" to "Letzter SNR (dB)",
    )

    /**
     * (label, formatted value) pairs in display order; unknown fields appended alphabetically under
     * their key. Non-numeric values are skipped.
     */
    fun rows(result: JsonObject): List<Pair<String, String>> {
        // A known key that is missing or not numeric yields no row at all rather than an empty
        // value.
        val known = LABELS.mapNotNull { (key, label) -> format(result[key])?.let { label to it } }
        // A key not found in LABELS is shown under its raw key.
        val extra = result.keys.filter { k -> LABELS.none { it.first == k } }.sorted()
            .mapNotNull { k -> format(result[k])?.let { k to it } }
        return known + extra
    }

    private fun format(value: Any?): String? {
        // JsonNull is a JsonPrimitive, so it passes this cast; its content "null" is rejected by
        // the parse below, as are "true" and "false".
        val p = value as? JsonPrimitive ?: return null
        // A quoted number such as "5" is a string and is skipped.
        if (p.isString) return null
        val d = p.content.toDoubleOrNull() ?: return null
        // A whole number prints without decimals, so 42.0 becomes "42". Anything else gets one
        // decimal with a dot under Locale.ROOT, so -71.5 becomes "-71.5". Infinite values take the
        // second branch because toLong can't represent them.
        return if (d == floor(d) && !d.isInfinite()) d.toLong().toString()
        else String.format(Locale.ROOT, "%.1f", d)
    }
}
