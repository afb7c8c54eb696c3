package ch.offgrid.android.domain

/** Die Phase der Verbindung zur Antenne. */
enum class AntennaPhase {
    /** Getrennt. */
    DISCONNECTED,

    /** Sucht nach einem Gerät. */
    SEARCHING,

    /** Gerät gefunden. */
    DEVICE_FOUND,

    /** Verbindung wird aufgebaut. Noch nicht betriebsbereit. */
    CONNECTING,

    /** Betriebsbereit. */
    READY,

    /** Fehler beim Anlaufen oder Verbindung weggebrochen. */
    ERROR,
}
