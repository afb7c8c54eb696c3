package ch.offgrid.android.ui.screens

/** Was beim Vergeben am Passwort nicht stimmt. Leer heisst: gilt. */
data class PasswordErrors(val password: String?, val repeat: String?) {
    /**
     * True only when neither field carries an error text.
     */
    val none: Boolean get() = password == null && repeat == null
}
