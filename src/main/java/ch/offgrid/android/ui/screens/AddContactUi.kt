package ch.offgrid.android.ui.screens

import ch.offgrid.android.domain.PairingError

/** Everything AddContactScreen needs to render. */
data class AddContactUi(
    /** Own pairing QR payload, null while it must not be shown. */
    val qr: String?,
    val error: PairingError?,
    /** A replace code is pending and the antenna is ready. */
    val canReplace: Boolean = false,
    /** id of the freshly paired contact; non-null means the pairing is confirmed. */
    val confirmedContactId: Long?,
) {
    /**
     * Derived from confirmedContactId, so it can never disagree with it.
     */
    val confirmed get() = confirmedContactId != null
}
