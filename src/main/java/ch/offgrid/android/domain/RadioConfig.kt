/*
 * Builds a RadioConfig from a JSON object by reading each LoRa link parameter under a fixed key
 * through the double_ and int_ helpers; the class holds the values and has no other behavior.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int_
import kotlinx.serialization.json.JsonObject

/** LoRa link parameters parsed from a JSON object; every field is optional. */
data class RadioConfig(
    val freqMhz: Double?,
    val bwKhz: Double?,
    val sf: Int?,
    val cr: Int?,
    val txPowerDbm: Int?,
    val preamble: Int?,
    val syncWord: Int?,
    val airtime23Ms: Int?,
) {
    companion object {
        /**
         * The airtime field is read from est_airtime_ms_23b; every other key is the snake_case
         * form of its property name.
         */
        fun parse(o: JsonObject) = RadioConfig(
            freqMhz = o.double_("freq_mhz"),
            bwKhz = o.double_("bw_khz"),
            sf = o.int_("sf"),
            cr = o.int_("cr"),
            txPowerDbm = o.int_("tx_power_dbm"),
            preamble = o.int_("preamble"),
            syncWord = o.int_("sync_word"),
            airtime23Ms = o.int_("est_airtime_ms_23b"),
        )
    }
}
