package ch.offgrid.android.ui.screens

/** Zustand des Wizards neben dem Pairing-Zustand: Schritt, Kamera, Umwege. */
data class WizardState(
    val step: WizardStep = WizardStep.Intro,
    val camera: CameraProblem? = null,
    val codeRenewed: Boolean = false,
    val replaced: Boolean = false,
)
