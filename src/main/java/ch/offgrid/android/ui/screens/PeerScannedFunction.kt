package ch.offgrid.android.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to peerScanned; the receiver must be a PairingWizard.
 */
private class PeerScannedFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PairingWizard::class.java, "peerScanned", "peerScanned()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as PairingWizard).peerScanned()
    }
}
