/*
 * Reopens MainActivity when the system reports that this app's own package was replaced, and
 * ignores every other broadcast.
 */
package ru.galmevex.station.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.galmevex.station.MainActivity

/** После обновления приложения снова открывает MainActivity. */
class RelaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        try {
            // NEW_TASK is needed to start an activity from a receiver context. A failure to start
            // is swallowed so the receiver does not throw.
            val mainIntent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mainIntent)
        } catch (_: Throwable) { }
    }
}
