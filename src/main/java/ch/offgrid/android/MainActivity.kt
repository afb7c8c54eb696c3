package ch.offgrid.android

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import ch.offgrid.android.analytics.AnalyticsEvent
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.ui.AppNavHost
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.theme.Og
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The one activity. A notification tap (offgrid://chat/<id>, offgrid://gruppe/<id>) becomes an
 * [openRequest] that AppNavHost navigates to.
 */
class MainActivity : ComponentActivity() {
    private val openRequest = MutableStateFlow<Conversation?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = (application as OffGridApp).container
        // A recreated activity (rotation) is no new start and its intent was already handled.
        if (savedInstanceState == null) {
            app.analytics.track(AnalyticsEvent.AppOpened)
            openRequest.value = Conversation.parse(intent?.dataString)
        }
        // Animations turned off in the system settings count as reduced motion.
        val reducedMotion = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        setContent {
            CompositionLocalProvider(LocalApp provides app, LocalReducedMotion provides reducedMotion) {
                MaterialTheme(colorScheme = ogColors) { AppNavHost(openRequest) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Conversation.parse(intent.dataString)?.let { openRequest.value = it }
    }
}

/** The Og colours for the Material parts the screens use (dialogs, text buttons, text fields). */
private val ogColors = darkColorScheme(
    primary = Og.accent,
    onPrimary = Og.onAccent,
    background = Og.bg,
    onBackground = Og.text,
    surface = Og.surface,
    onSurface = Og.text,
    onSurfaceVariant = Og.text2,
    outline = Og.border,
    error = Og.danger,
)
