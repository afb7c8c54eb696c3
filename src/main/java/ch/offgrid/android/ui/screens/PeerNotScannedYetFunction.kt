package ch.offgrid.android.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to peerNotScannedYet; the receiver must be a PairingWizard.
 */
private class PeerNotScannedYetFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PairingWizard::class.java, "peerNotScannedYet", "peerNotScannedYet()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as PairingWizard).peerNotScannedYet()
    }
}
