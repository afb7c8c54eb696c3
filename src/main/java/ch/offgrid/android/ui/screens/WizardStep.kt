package ch.offgrid.android.ui.screens

/**
 * Order: Intro, Half (step 2, then 3), Confirming. Success or Expired end the wizard.
 */
sealed interface WizardStep {
    data object Intro : WizardStep

    /** [second]: zweite Hälfte des Austauschs (Schritt 3 statt 2). */
    data class Half(val role: PairRole, val second: Boolean) : WizardStep

    data object Confirming : WizardStep

    data class Success(val contactId: Long) : WizardStep

    /** Der Code ist abgelaufen. */
    data object Expired : WizardStep
}
