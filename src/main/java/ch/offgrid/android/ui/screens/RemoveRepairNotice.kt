/*
 * Deletes the stored repair_notice setting; being suspend, it must run inside a coroutine.
 */
package ch.offgrid.android.ui.screens

import ch.offgrid.android.AppContainer

internal suspend fun removeRepairNotice(app: AppContainer) {
    app.settings.remove("repair_notice")
}
