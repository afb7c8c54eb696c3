package ch.offgrid.android.domain

/** Eine Herstellung ist abgeschlossen, sobald die Antenne bereit, im Fehler oder getrennt ist. */
internal fun isSetUpEnd(state: AntennaState): Boolean =
    state.phase == AntennaPhase.READY || state.phase == AntennaPhase.ERROR ||
        state.phase == AntennaPhase.DISCONNECTED
