package ch.offgrid.android.domain

/** Was die Antenne gerade tut. */
enum class AntennaActivity {
    /** "Hallo?" → "Bin da." */
    HELLO,

    /** Tastatur/Muster setzen. */
    PROVISIONING,

    /** "Aufschliessen…" */
    UNLOCKING,

    /** "Zuschliessen…" */
    RELOCKING,

    /** "Antenne wird zurückgesetzt…" */
    RESETTING,
}
