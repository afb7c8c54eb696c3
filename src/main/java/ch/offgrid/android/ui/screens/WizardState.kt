package ch.offgrid.android.ui.screens

/** Zustand des Wizards neben dem Pairing-Zustand: Schritt, Kamera, Umwege. */
data class WizardState(
    val step: WizardStep = WizardStep.Intro,
    val cameraProblem: CameraProblem? = null,
    val codeChanged: Boolean = false,
    val replaced: Boolean = false,
)
