/*
 * Offers newer releases of the website edition, and only in builds whose flavor is "web"; every
 * entry point returns early otherwise. Updates.start watches the core's snapshot stream and posts
 * a notice for each newly reported version. UpdateCard shows the reported version with an Install
 * button that runs Updates.install, which has the core download the package and opens it with the
 * APK MIME type. UpdatesSetting shows the update mode as radio choices and sends a choice to the
 * core.
 */
package app.selsario

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Newer releases of the website edition: the core finds them, this installs and tells about them. */
object Updates {
    val website = BuildConfig.FLAVOR == "web"

    /** Has the core download the release and opens the package installer on it. */
    fun install(ctx: Context) {
        // The core's result is cast to String, so any other result throws here and reaches the
        // caller's runner.
        viewFile(ctx, Core.call("download_update") as String, "application/vnd.android.package-archive")
    }

    /** Tells once about each release that the core newly reports, with a notice that opens the app. */
    fun start(ctx: Context) {
        if (!website) return
        val app = ctx.applicationContext
        // The !! throws if the system returns no NotificationManager.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The last notified version lives only in this call, so a new process notifies again for a
        // version it already announced.
        var told: String? = null
        CoroutineScope(Dispatchers.Main).launch {
            Core.snap.collect { s ->
                val v = s.j.optJSONObject("update")?.optString("version") ?: return@collect
                // Only the last version is remembered: snapshots reporting 2.1, 2.1, 2.2, 2.1 post
                // notices for 2.1, 2.2 and 2.1 again.
                if (v == told) return@collect
                told = v
                // The fixed id 1 makes each new notice replace the previous one instead of
                // stacking.
                nm.notify(1, Notification.Builder(app, "updates").setSmallIcon(R.drawable.ic_stat_selsario)
                    .setContentTitle("Selsario $v is available").setContentIntent(open).setAutoCancel(true).build())
            }
        }
    }
}

/** Card offering the newer release found in j.update. Shown only when
 *  Updates.website is set and the snapshot carries an update. */
@Composable
fun UpdateCard(s: Snapshot, runner: Runner) {
    if (!Updates.website) return
    val u = s.j.optJSONObject("update") ?: return
    val ctx = LocalContext.current
    // Kept across recompositions so the card keeps showing progress while the install runs.
    var working by remember { mutableStateOf(false) }
    Card {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text("Selsario ${u.optString("version")} is available.",
                modifier = Modifier.weight(1f))
            // Replacing the button with the spinner keeps a second install from starting while one
            // is running.
            if (working) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = {
                    // Show progress until the install finishes or fails.
                    working = true
                    runner.run("Update not installed", { working = false }) {
                        try {
                            Updates.install(ctx)
                        } finally {
                            // The finally clears progress whether install returns or throws, in
                            // addition to the callback passed to run.
                            working = false
                        }
                    }
                }) { Text("Install") }
            }
        }
    }
}

/** The Settings "Updates" section: the mode choices. */
@Composable
fun UpdatesSetting(s: Snapshot, runner: Runner) {
    if (!Updates.website) return
    // A missing or empty "updates" value counts as "tell".
    val mode = s.j.optString("updates").ifEmpty { "tell" }
    val choices = listOf(
        "tell" to "Tell me when there's an update",
        "off"  to "Don't check for updates"
    )
    HorizontalDivider()
    Text("Updates", style = MaterialTheme.typography.titleSmall)
    for ((value, label) in choices) {
        Row(horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // "auto" has no choice of its own and shows as "tell"; any other unknown mode leaves
            // both choices unselected.
            val selected = mode == value || (value == "tell" && mode == "auto")
            RadioButton(selected = selected,
                onClick = {
                    runner.run("Setting not changed") { Core.call("set_update_mode", mapOf("mode" to value)) }
                })
            Text(label)
        }
    }
}
