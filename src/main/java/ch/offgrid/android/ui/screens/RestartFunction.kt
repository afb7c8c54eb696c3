package ch.offgrid.android.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to restart; the receiver must be a PairingWizard.
 */
private class RestartFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PairingWizard::class.java, "restart", "restart()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as PairingWizard).restart()
    }
}
