package ch.offgrid.android.ui.screens

import ch.offgrid.android.domain.AntennaActivity
import ch.offgrid.android.domain.AntennaError
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.PairingError
import ch.offgrid.android.domain.PairingState
import ch.offgrid.android.ui.components.Step
import ch.offgrid.android.ui.components.StepState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Zahl der nummerierten Wizard-Schritte. */
internal const val WIZARD_STEPS = 3

/**
 * Problem, das der Wizard anzeigt. Ohne Pairing-Fehler (oder wenn nur die
 * Antenne nicht bereit ist) gehen Kamera-Probleme vor Antennen-Problemen.
 */
fun wizardProblem(error: PairingError?, antenna: AntennaState, camera: CameraProblem?): WizardProblem? = when (error) {
    PairingError.INVALID_QR -> WizardProblem.NOT_OFFGRID_CODE
    PairingError.SELF_PAIR -> WizardProblem.OWN_CODE
    PairingError.CONTACT_EXISTS -> WizardProblem.ALREADY_PAIRED
    PairingError.CODE_USED -> WizardProblem.CODE_USED
    PairingError.FAILED -> WizardProblem.FAILED
    // A pairing error that only means "antenna not ready" is handled like no error, so a camera
    // problem is reported first.
    PairingError.ANTENNA_NOT_READY, null -> when {
        camera == CameraProblem.DENIED -> WizardProblem.CAMERA_DENIED
        camera == CameraProblem.NO_CAMERA -> WizardProblem.NO_CAMERA
        // No problem only when the antenna is ready and there is no error. An antenna-not-ready
        // error with a ready antenna still reports a locked or disconnected antenna.
        antenna.ready && error == null -> null
        antenna.locked() -> WizardProblem.ANTENNA_LOCKED
        else -> WizardProblem.ANTENNA_DISCONNECTED
    }
}

/**
 * An unlock or relock in progress, a failed unlock and rate limiting all count as locked, so the
 * user is not told to plug in an antenna that is already connected.
 */
private fun AntennaState.locked(): Boolean = deviceState == "locked" ||
    activity == AntennaActivity.UNLOCKING ||
    activity == AntennaActivity.RELOCKING ||
    error == AntennaError.UNLOCK_FAILED ||
    error == AntennaError.RATE_LIMITED

/**
 * Camera problems only count while the scanning half is shown, so a denied camera never blocks the
 * intro or the showing side.
 */
fun wizardUi(w: WizardState, p: PairingState, antenna: AntennaState, now: Long): WizardUi {
    val ui = addContactUi(p, antenna.ready)
    val step = w.step
    val scanned = p.scannedName != null
    // Der Countdown läuft nur, solange der eigene Code angezeigt wird.
    val showingCode = step is WizardStep.Half && !scanned && ui.qr != null
    // remainingSeconds rounds up to whole seconds: 1,500 ms left shows 2, and 1 ms shows 1. It
    // reaches 0 only once expiresAt has passed and never goes negative.
    return WizardUi(
        step,
        stepIndex = when (step) {
            // Success and Expired get no number, so the index stays within WIZARD_STEPS.
            WizardStep.Intro -> 1
            is WizardStep.Half -> if (step.second) 3 else 2
            WizardStep.Confirming -> 3
            is WizardStep.Success, WizardStep.Expired -> null
        },
        qr = ui.qr,
        remainingSeconds = p.expiresAt?.takeIf { showingCode }
            ?.let { ((it - now) + 999) / 1000 }?.coerceAtLeast(0)?.toInt(),
        error = wizardProblem(
            ui.error,
            antenna,
            camera = w.camera.takeIf { step is WizardStep.Half && step.role == PairRole.SCAN },
        ),
        canReplace = ui.canReplace,
        codeRenewed = w.codeRenewed,
        reading = p.scannedName,
        substeps = when {
            p.scannedName == null -> null
            // Auf der Zeigen-Seite stehen die Schritte aus Sicht des Gegenübers.
            step is WizardStep.Half && step.role == PairRole.SHOW ->
                peerScansSteps(p.scannedName ?: "", ui.confirmed)

            else -> scanSteps(p.pingSent, ui.confirmed)
        },
        confirming = step is WizardStep.Half || step == WizardStep.Confirming,
        replacedName = p.scannedName?.takeIf {
            // Only offered while the scanned contact already exists, the pairing is not confirmed
            // and no replacement has been made.
            p.scannedContactId != null && !ui.confirmed && !w.replaced
        },
    )
}

/** Zeigen-Seite, nachdem der Code des Gegenübers gescannt ist: drei Stationen. */
fun peerScansSteps(name: String, confirmed: Boolean) = listOf(
    Step("Code von $name gescannt", StepState.Done, hint = "erledigt"),
    Step(
        "$name scannt deinen Code",
        if (confirmed) StepState.Done else StepState.Active,
        hint = if (confirmed) "erledigt" else "wartet …",
    ),
    Step(
        "Bestätigung per Funk",
        if (confirmed) StepState.Done else StepState.Todo,
    ),
)

/** Sendet jede Sekunde einen Takt, etwa für den Countdown. */
internal fun everySecond(): Flow<Unit> = flow { while (true) { emit(Unit); delay(1_000) } }
