/*
 * Turns pairing state plus antenna readiness into the screen's render model, and derives the scan
 * flow's three progress steps from whether a ping was sent or the pairing confirmed.
 */
package ch.offgrid.android.ui.screens

import ch.offgrid.android.domain.PairingError
import ch.offgrid.android.domain.PairingState
import ch.offgrid.android.ui.components.Step
import ch.offgrid.android.ui.components.StepState

fun addContactUi(pairing: PairingState, antennaReady: Boolean): AddContactUi {
    // A scanned name keeps the QR visible even when the antenna is not ready; an existing pairing
    // error always wins over the antenna-not-ready error.
    val connected = pairing.scannedName != null
    return AddContactUi(
        qr = if (antennaReady || connected) pairing.qr else null,
        error = pairing.error ?: if (antennaReady) null else PairingError.ANTENNA_NOT_READY,
        canReplace = pairing.replaceCode != null && antennaReady,
        confirmedContactId = pairing.confirmedContactId,
    )
}

/** Steps shown during the scan flow. */
fun scanSteps(pingSent: Boolean, confirmed: Boolean): List<Step> {
    // Confirmation implies the key went out, so pingSent=false, confirmed=true still yields Done,
    // Done, Done.
    val connected = pingSent || confirmed
    return listOf(
        Step("Code gescannt", StepState.Done, "erledigt"),
        Step("Schlüssel per Funk gesendet", if (connected) StepState.Done else StepState.Active, if (connected) "erledigt" else "sendet …"),
        Step(
            "Bestätigung empfangen",
            when {
                confirmed -> StepState.Done
                connected -> StepState.Active
                else -> StepState.Todo
            },
            if (connected && !confirmed) "wartet …" else null,
        ),
    )
}
