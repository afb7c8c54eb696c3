package ch.offgrid.android.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to showCodeAgain; the receiver must be a PairingWizard.
 */
private class ShowCodeAgainFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PairingWizard::class.java, "showCodeAgain", "showCodeAgain()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as PairingWizard).showCodeAgain()
    }
}
