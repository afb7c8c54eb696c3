package ch.offgrid.android.domain

/** Warum die Verbindung zur Antenne fehlschlägt. */
enum class AntennaError {
    NO_DEVICE, PERMISSION_DENIED, OPEN_FAILED, NO_INFO,
    PROTO_MISMATCH,
    LOST,
    UNLOCK_FAILED,
    /**
     * failAndRetry reconnects only if the state's error is still RATE_LIMITED after the delay.
     */
    RATE_LIMITED,       // zu viele Versuche → warten, dann erneut verbinden
    NO_SESSION,         // gewipt → Neu-Provisionierung
    VAULT_ERROR, MOCK_FIRMWARE,
    UNRESPONSIVE,       // belegt, aber antwortet nicht
    REJECTED,           // „abgelehnt": das Gerät sagt nein
}
