package ch.offgrid.android.ui.screens

import ch.offgrid.android.domain.AntennaActivity
import ch.offgrid.android.domain.AntennaError
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.Pairing
import ch.offgrid.android.domain.PairingError
import ch.offgrid.android.domain.PairingState
import ch.offgrid.android.ui.components.Step
import ch.offgrid.android.ui.components.StepState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Drives the add-contact pairing flow as one explicit state machine. The UI only reads [ui] to pick
 * a screen and forwards what it sees.
 *
 * [Pairing] stays the engine (status, expiry, errors); this class decides what the user sees.
 */
internal class PairingWizard(
    private val pairing: Pairing,
    private val antenna: StateFlow<AntennaState>,
    private val scope: CoroutineScope,
    private val discardContact: (Long) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
    ticks: Flow<Unit> = everySecond(),
    startWithScan: Boolean = false,
) {
    private val state = MutableStateFlow(WizardState())

    /** Wall-clock ticks drive the "will expire" countdown and the deadline check. */
    private val clock = MutableStateFlow(now())

    /**
     * The combined engine value only triggers a recompute. The screen is built from the engine's
     * current value.
     */
    val ui: StateFlow<WizardUi> = combine(state, pairing.state, antenna, clock) { wizard, _, ant, t ->
        wizardUi(wizard, pairing.state.value, ant, t)
    }.stateIn(scope, SharingStarted.Eagerly, wizardUi(state.value, pairing.state.value, antenna.value, clock.value))

    /**
     * The code last shown on this phone. A code change is only flagged when it replaced a code we
     * were showing, never on our own first begin.
     */
    private var shownQr: String? = null
    private var started = false

    /**
     * A code read from the camera while the antenna was down. Held until the link returns, then
     * completed — see [onReconnected]. Only ever set to a code that looks like an OffGrid QR.
     */
    private var waitingCode: String? = null

    /**
     * The wizard is finished. Set by whichever path ends it (completion, cancel) BEFORE the state it
     * changes is published, so a `cancel()` that arrives after a completion is always a no-op — see
     * [cancel].
     */
    private var closed = false

    init {
        scope.launch { pairing.state.collect(::onPairing) }
        scope.launch { ticks.collect { tick() } }
        // Each time the antenna becomes ready again after having been down, renew the ceremony and
        // complete any code that was held meanwhile.
        scope.launch {
            // drop(1) skips the readiness value present at subscription, so only a later
            // down-to-ready change triggers. collectLatest cancels an onReconnected still waiting
            // on a renewed code if the antenna flaps again.
            antenna.map { it.ready }.distinctUntilChanged().drop(1).filter { it }.collectLatest { onReconnected() }
        }
        if (startWithScan) choose(PairRole.SCAN)
    }

    /** The user picked their half of the ceremony. */
    fun choose(role: PairRole) {
        val step = state.value.step
        // Allowed from Intro or from a first half, to switch roles, but never on a second half or
        // after a code was scanned.
        if (
            (step != WizardStep.Intro && (step !is WizardStep.Half || step.second)) ||
            pairing.state.value.scannedName != null
        ) {
            return
        }
        pairing.clearError()
        state.update { it.copy(step = WizardStep.Half(role, second = false), cameraProblem = null) }
        // The engine is begun once per run. restart() clears started so the next choice begins it
        // again.
        if (!started) {
            started = true
            pairing.begin(false)
        }
    }

    /** The peer has scanned the code this phone showed; this phone now scans theirs. */
    fun peerScanned() = move(from = WizardStep.Half(PairRole.SHOW, second = false), to = WizardStep.Half(PairRole.SCAN, second = true))

    /** The peer has not scanned our code yet. Go back to showing it. */
    fun peerNotScannedYet() = move(from = WizardStep.Half(PairRole.SCAN, second = true), to = WizardStep.Half(PairRole.SHOW, second = false))

    /** From confirming, return to showing this phone's code, keeping the session. */
    fun showCodeAgain() = move(from = WizardStep.Confirming, to = WizardStep.Half(PairRole.SHOW, second = true))

    private fun move(from: WizardStep, to: WizardStep) {
        pairing.clearError()
        state.update { if (it.step == from) it.copy(step = to, cameraProblem = null) else it }
    }

    /** The camera read a code. Only acted on while this phone is on its scanning half. */
    fun scan(code: String) {
        if ((state.value.step as? WizardStep.Half)?.role != PairRole.SCAN) return
        state.update { it.copy(cameraProblem = null, replaced = false) }
        // Hold the code for a replay only when the antenna is down and it looks like an OffGrid code.
        waitingCode = code.takeUnless { antenna.value.ready || !Pairing.looksLikeOffGridQr(code.trim()) }
        pairing.complete(code)
    }

    /** Complete pairing with the engine's pending replace code, marking the contact as replaced. */
    fun replace() {
        val code = pairing.state.value.replaceCode ?: return
        state.update { it.copy(replaced = true) }
        pairing.complete(code, true)
    }

    /** The camera stopped delivering. Remember why so its status can say what to do about it. */
    fun cameraProblem(problem: CameraProblem?) {
        // Passing null only clears the camera problem and leaves any engine error visible.
        if (problem != null) pairing.clearError()
        state.update { it.copy(cameraProblem = problem) }
    }

    /** Dismiss the current error, both the engine's and the camera's. */
    fun clearError() {
        pairing.clearError()
        state.update { it.copy(cameraProblem = null) }
    }

    /** After the code expired, reset to the start so the ceremony can run again. */
    fun restart() {
        if (state.value.step != WizardStep.Expired) return
        pairing.leave()
        started = false
        // Cleared so the first code of the next run is not taken as a changed code.
        shownQr = null
        state.value = WizardState()
    }

    /**
     * Close the wizard: [Pairing.finish] the ceremony, or [Pairing.leave] it if nothing was ever
     * begun, and discard a scanned contact that was neither confirmed nor replaced.
     *
     * Idempotent, and a no-op once the wizard is [closed], also after a successful pairing.
     */
    fun cancel() {
        if (closed) return
        closed = true
        val p = pairing.state.value
        // Pick the scanned contact to discard now, but discard it only after the ceremony is finished.
        val scannedToDiscard =
            p.scannedContactId?.takeIf { p.confirmedContactId == null && !state.value.replaced }
        // Nothing begun and nothing scanned: there is nothing to finish.
        if (started || p.scannedName != null) pairing.finish() else pairing.leave()
        scannedToDiscard?.let(discardContact)
    }

    /**
     * The wizard was torn down without being closed. Leave the live ceremony so nothing keeps running
     * with no UI bound to it. A no-op once [cancel] or a completion has closed the wizard.
     */
    fun dispose() {
        if (!closed) pairing.leave()
    }

    private fun onPairing(p: PairingState) {
        val step = state.value.step
        if (step is WizardStep.Half && step.role == PairRole.SHOW && p.qr != null && p.scannedName == null) {
            shownQr = p.qr
        }

        // Success, exactly once. `closed` is flipped first so a cancel() racing this is a no-op.
        val confirmedId = p.confirmedContactId
        // The Success guard keeps repeated engine emissions with the same confirmed id from
        // finishing twice.
        if (confirmedId != null && step !is WizardStep.Success) {
            closed = true
            state.update { it.copy(step = WizardStep.Success(confirmedId), cameraProblem = null) }
            pairing.finish()
            return
        }

        // This phone scanned the peer's code: move on to showing ours, or to confirming.
        if (p.scannedName != null && step is WizardStep.Half && step.role == PairRole.SCAN) {
            val next = if (!step.second) {
                // Scanned first: now show our code.
                WizardState(WizardStep.Half(PairRole.SHOW, second = true), replaced = state.value.replaced)
            } else {
                // Showed first, then scanned: confirm, unless our code changed since it was shown.
                val newCard = shownQr != null && p.qr != shownQr
                WizardState(
                    step = if (newCard) WizardStep.Half(PairRole.SHOW, second = true) else WizardStep.Confirming,
                    codeChanged = newCard,
                    replaced = state.value.replaced,
                )
            }
            // Applied only if the step is still the one this decision was based on, so a user move
            // made meanwhile is not overwritten.
            state.update { if (it.step == step) next else it }
        }
    }

    internal fun tick() {
        val t = now()
        clock.value = t
        pairing.state.value.let { p ->
            val expiresAt = p.expiresAt
            // Once a peer code has been scanned the deadline no longer applies, so a scanned
            // contact is never dropped to Expired.
            if (expiresAt != null && t >= expiresAt && p.scannedName == null) {
                // Only the two halves can expire. A fresh WizardState also drops codeChanged,
                // replaced and the camera problem.
                state.update { if (it.step is WizardStep.Half) WizardState(step = WizardStep.Expired) else it }
            }
        }
    }

    /**
     * The link just came back. Renew the ceremony and, if a code was read while it was down, complete
     * it against the renewed session.
     */
    internal suspend fun onReconnected() {
        if (closed) return
        // Captured before begin(), so the codeVersion compared below is the pre-renewal one and
        // the wait ends only on a newer code.
        val p = pairing.state.value
        val held = waitingCode
        if (p.scannedName == null && started) {
            pairing.begin(false)
        }
        // Nothing was read while the link was down.
        if (held == null) return
        if (p.scannedName == null && started) {
            // Wait until the renewed session has published a newer code.
            pairing.state.first { it.qr != null && it.codeVersion > p.codeVersion }
        }
        // Cleared before complete(), so a later reconnect cannot replay the same code.
        waitingCode = null
        pairing.complete(held)
    }
}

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
    // secondsLeft rounds up to whole seconds: 1,500 ms left shows 2, and 1 ms shows 1. It
    // reaches 0 only once expiresAt has passed and never goes negative.
    return WizardUi(
        step,
        stepNumber = when (step) {
            // Success and Expired get no number, so the index stays within WIZARD_STEPS.
            WizardStep.Intro -> 1
            is WizardStep.Half -> if (step.second) 3 else 2
            WizardStep.Confirming -> 3
            is WizardStep.Success, WizardStep.Expired -> null
        },
        qr = ui.qr,
        secondsLeft = p.expiresAt?.takeIf { showingCode }
            ?.let { ((it - now) + 999) / 1000 }?.coerceAtLeast(0)?.toInt(),
        problem = wizardProblem(
            ui.error,
            antenna,
            camera = w.cameraProblem.takeIf { step is WizardStep.Half && step.role == PairRole.SCAN },
        ),
        canReplace = ui.canReplace,
        codeRenewed = w.codeChanged,
        peerName = p.scannedName,
        waiting = when {
            p.scannedName == null -> null
            // Auf der Zeigen-Seite stehen die Schritte aus Sicht des Gegenübers.
            step is WizardStep.Half && step.role == PairRole.SHOW ->
                peerScansSteps(p.scannedName ?: "", ui.confirmed)

            else -> scanSteps(p.pingSent, ui.confirmed)
        },
        cancelNeedsConfirm = step is WizardStep.Half || step == WizardStep.Confirming,
        cancelRemoves = p.scannedName?.takeIf {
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

/**
 * The first tick comes one second after collection starts. Until then clock holds the construction
 * time.
 */
private fun everySecond(): Flow<Unit> = flow {
    while (true) {
        delay(1.seconds)
        emit(Unit)
    }
}
