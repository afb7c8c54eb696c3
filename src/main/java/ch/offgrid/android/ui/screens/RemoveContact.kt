package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

/**
 * Deletes the contact with the given id.
 */
internal suspend fun removeContact(
    app: AppContainer,
    contactId: Long,
) {
    // Errors from deleteContact are not caught and reach the caller.
    app.messaging.deleteContact(contactId)
}
