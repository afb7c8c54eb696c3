package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.link.int_
import kotlinx.serialization.json.JsonObject

/**
 * Die Zustelldaten einer Nachricht: Wiederholungen, Hops und Umlaufzeit.
 */
data class DeliveryDetails(val retry: Int? = null, val hops: Int? = null, val rttMs: Int? = null) {

    /** übernimmt die vorhandenen Werte in die Nachricht; fehlende lassen die bisherigen stehen */
    fun applyTo(m: MessageEntity) = m.copy(
        retry = retry ?: m.retry,
        hops = hops ?: m.hops,
        rttMs = rttMs ?: m.rttMs,
    )

    companion object {
        // Reads retry, hops and rtt_ms; any field left null here keeps the message's current value
        // in applyTo.
        fun parse(d: JsonObject) = DeliveryDetails(
            retry = d.int_("retry"), hops = d.int_("hops"), rttMs = d.int_("rtt_ms"),
        )
    }
}
