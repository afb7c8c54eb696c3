package ch.offgrid.android.ui.screens

import ch.offgrid.android.ui.components.Step

/**
 * Everything the pairing screens need to know about the setup in progress.
 */
data class WizardUi(
    val step: WizardStep,
    val stepNumber: Int?,
    val qr: String?,
    val secondsLeft: Int?,
    val problem: WizardProblem?,
    /** Setting up a replacement for a lost device? */
    val canReplace: Boolean,
    /** Did a new QR code arrive on its own? */
    val codeRenewed: Boolean,
    val peerName: String?,
    /**
     * null = the QR code is shown; non-null = pairing is waiting, with the
     * state of each step.
     */
    val waiting: List<Step>?,
    /** Whether cancelling asks for confirmation first. */
    val cancelNeedsConfirm: Boolean,
    /** What cancelling removes. */
    val cancelRemoves: String?,
)
