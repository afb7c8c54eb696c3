package ch.offgrid.android.link

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ch.offgrid.android.R

/**
 * Keeps the process in the foreground while the user wants long-lived receive. Started and stopped
 * explicitly through [start] and [stop].
 */
class BackgroundReceiveService : Service() {
    /**
     * Called on every start; recreating a channel that already exists does not add a second one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.bg_channel_name), NotificationManager.IMPORTANCE_LOW))

        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.bg_notification_text))
            .setOngoing(true)
            .build()

        try {
            // The connectedDevice service type is passed on API 29+; below that plain startForeground is used.
            // If the OS rejects the promotion, stop quietly instead of crashing the process.
            val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                0
            }
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
        } catch (e: Exception) {
            // Best-effort convenience; never let it take the app down.
            Log.w("OffGrid", "background receive unavailable: ${e.message}")
            stopSelf()
        }
        // START_STICKY asks the system to restart the service after the process is killed.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "receive"
        /**
         * A foreground notification id must not be 0.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * startForegroundService obliges onStartCommand to call startForeground soon after, and it
         * can throw when the OS forbids starting from the background, so failures are logged and
         * ignored.
         */
        fun start(context: Context) {
            runCatching {
                context.startForegroundService(Intent(context, BackgroundReceiveService::class.java))
            }.onFailure { Log.w("OffGrid", "cannot start background service: ${it.message}") }
        }
        fun stop(context: Context) { context.stopService(Intent(context, BackgroundReceiveService::class.java)) }
    }
}
