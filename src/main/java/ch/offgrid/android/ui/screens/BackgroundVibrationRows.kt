/*
 * Renders the background-receive and vibration switches, and each saves its new value through
 * putBgReceive or putVibrate in a coroutine on the given scope. The two keys have opposite
 * defaults: bg_receive counts as on unless stored as "false", while vibrate is on only when stored
 * as "true". So a missing key means receiving stays on and vibration stays off.
 */
package ch.offgrid.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import ch.offgrid.android.AppContainer
import ch.offgrid.android.ui.components.CardDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.BackgroundVibrationRows(
    scope: CoroutineScope,
    app: AppContainer,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    settingsState: State<Map<String, String>>,
) {
                SwitchRow(
                    "Im Hintergrund empfangen",
                    "Nachrichten kommen an, auch wenn die App geschlossen ist.",
                    settingsState.value["bg_receive"] != "false",
                    onChange = { on ->
                        scope.launch { putBgReceive(app, on) }
                        // Android 13+ needs the runtime permission to post notifications.
                        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // The setting is already being saved in parallel, so it stays on even
                            // if the permission is refused. The prompt appears only when switching
                            // on, on API 33 or later, and when the permission is not yet granted.
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                )
                CardDivider()
                SwitchRow(
                    "Vibration bei Nachricht",
                    null,
                    settingsState.value["vibrate"] == "true",
                    onChange = { on -> scope.launch { putVibrate(app, on) } },
                )
}
