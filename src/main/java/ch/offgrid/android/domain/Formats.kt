package ch.offgrid.android.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Datums-, Zeit- und Signaltexte für die Anzeige (Zeitzone Zürich, de-CH). */
object Formats {
    val ZONE: ZoneId = ZoneId.of("Europe/Zurich")
    val LOCALE: Locale = Locale.forLanguageTag("de-CH")

    private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", LOCALE)
    private val DMY_SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy", LOCALE)
    private val DM: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.", LOCALE)
    private val DMY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", LOCALE)

    /**
     * 15 × 60 × 1000 ms.
     */
    private const val FIFTEEN_MIN: Long = 900_000L

    fun time(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZONE).format(HM)

    /**
     * Counts calendar days in Zurich, not 24-hour spans: 23:50 yesterday to 00:10 today is 1.
     */
    private fun daysAgo(ms: Long, now: Long): Long =
        ChronoUnit.DAYS.between(date(ms), date(now))

    private fun date(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate()

    private val weekdays = listOf("Mo.", "Di.", "Mi.", "Do.", "Fr.", "Sa.", "So.")

    /** Zeit für die Liste: Uhrzeit heute, „Gestern“, Wochentag innerhalb einer Woche, sonst Datum. */
    fun listTime(ms: Long, now: Long): String = when {
        daysAgo(ms, now) == 0L -> time(ms)
        daysAgo(ms, now) == 1L -> "Gestern"
        // dayOfWeek runs from 1 (Monday) to 7 (Sunday), matching weekdays from index 0.
        daysAgo(ms, now) in 2L..6L -> weekdays[date(ms).dayOfWeek.value - 1]
        // A timestamp after now, e.g. from a skewed clock, shows only the time.
        daysAgo(ms, now) < 0L -> time(ms)
        else -> Instant.ofEpochMilli(ms).atZone(ZONE).format(DMY_SHORT)
    }

    fun lastSeen(ms: Long?, now: Long): String = when {
        ms == null -> "noch nie empfangen"
        // Also covers timestamps after now.
        daysAgo(ms, now) <= 0L -> "zuletzt ${time(ms)}"
        daysAgo(ms, now) == 1L -> "zuletzt gestern"
        else -> "zuletzt " + Instant.ofEpochMilli(ms).atZone(ZONE).format(DM)
    }

    fun day(ms: Long, now: Long): String = when {
        daysAgo(ms, now) == 0L -> "HEUTE"
        daysAgo(ms, now) == 1L -> "GESTERN"
        else -> Instant.ofEpochMilli(ms).atZone(ZONE).format(DMY)
    }

    /** ob zwei Zeitpunkte am selben Tag liegen. */
    fun sameDay(a: Long, b: Long): Boolean = date(a) == date(b)

    // ============ Anzeigen ============

    /** Das Frequenzband als Text; 863–870 MHz heisst „868“. */
    fun band(freqMhz: Double): String =
        if (freqMhz in 863.0..870.0) "868" else freqMhz.toInt().toString()

    /** Zeigt die genaue Frequenz ohne unnützen Schwanz (869.250 → "869.25"). */
    fun exactMhz(freqMhz: Double): String =
        "%.3f".format(LOCALE, freqMhz).trimEnd('0').trimEnd('.')

    /** Empfangsstärke aus dem RSSI: 0 = nichts in den letzten 15 Minuten, 1 = schwach bis 4 = sehr gut. */
    fun signalLevel(rssi: Int?, lastSeen: Long?, now: Long): Int {
        // A reading older than 15 minutes counts as no signal, whatever its RSSI.
        if (rssi == null || lastSeen == null || now - lastSeen > FIFTEEN_MIN) return 0
        return when {
            // Checked from strongest down, so -90 gives 3 and -110 gives 1.
            rssi >= -80 -> 4
            rssi >= -95 -> 3
            rssi >= -105 -> 2
            else -> 1
        }
    }

    /** Beschriftung zur Signalstufe. */
    fun signalLabel(level: Int): String = when (level) {
        // Any level outside 1–4, including 0, reads as out of range.
        1 -> "Signal schwach"
        2 -> "Signal mittel"
        3 -> "Signal gut"
        4 -> "Signal sehr gut"
        else -> "Ausser Reichweite"
    }
}
