/*
 * Lists the reasons the pairing wizard can stall, each carrying in text the German message shown
 * to the user; nothing here decides when a reason applies.
 */
package ch.offgrid.android.ui.screens

/** Was den Wizard aufhält, mit dem Text für den Nutzer. */
enum class WizardProblem(val text: String) {
    NOT_OFFGRID_CODE("Das ist kein OffGrid-Code. Scanne den QR-Code, den die OffGrid-App deines Gegenübers anzeigt."),
    OWN_CODE("Das ist dein eigener Code. Scanne den Code auf dem Handy deines Gegenübers."),
    /**
     * The message is joined from two string literals and warns that pairing again replaces both
     * sides' keys.
     */
    ALREADY_PAIRED(
        "Ihr seid schon gekoppelt: Dieser Kontakt ist bereits gespeichert. " +
            "„Neu koppeln“ ersetzt eure Schlüssel; dein Gegenüber muss danach auch neu koppeln.",
    ),
    CODE_USED("Diesen Code hat deine Antenne schon verwendet. Dein Gegenüber soll die Kopplung neu starten, dann scannst du den neuen Code."),
    /**
     * Both antenna messages say pairing continues here once the antenna is connected or unlocked.
     */
    ANTENNA_DISCONNECTED("Die Antenne ist nicht verbunden. Schliess sie an, dann geht die Kopplung hier weiter."),
    ANTENNA_LOCKED("Die Antenne ist gesperrt. Sobald sie entsperrt ist, geht die Kopplung hier weiter."),
    FAILED("Der Schlüsselaustausch hat nicht geklappt. Scanne den Code nochmals."),
    CAMERA_DENIED("Die App darf die Kamera nicht verwenden. Erlaube den Zugriff in den Android-Einstellungen."),
    NO_CAMERA("Der QR-Scanner ist auf diesem Handy nicht verfügbar."),
}
