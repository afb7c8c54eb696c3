package ch.offgrid.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.Pairing

import kotlinx.coroutines.flow.StateFlow

/** Owns the pairing wizard for one Add-Contact stay and tears it down on exit. */
class AddContactViewModel(
    pairing: Pairing,
    antenna: StateFlow<AntennaState>,
    discardContact: (Long) -> Unit,
    /** Whether the wizard starts with scanning. */
    startWithScan: Boolean,
) : ViewModel() {
    /**
     * Runs in viewModelScope, so the wizard's coroutines end when this ViewModel is cleared.
     */
    internal val wizard = PairingWizard(
        pairing = pairing,
        antenna = antenna,
        scope = viewModelScope,
        discardContact = discardContact,
        startWithScan = startWithScan,
    )

    /**
     * Ends the wizard together with the Add-Contact stay.
     */
    override fun onCleared() = wizard.dispose()
}
