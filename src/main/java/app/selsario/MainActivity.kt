/*
 * Starts the core and billing when the activity is created, then shows the home screen, which
 * follows the core's snapshot as state. When open matches a folder id in the snapshot, the screen
 * shows that folder's files. Otherwise it shows the folder list, the update card, the add-folder
 * button, the internet sync offer and the updates setting. All background calls go through one
 * Runner, and its failure message appears above either view.
 */
package app.selsario

import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are started before setContent builds Home, which reads from each of them.
        Core.start(this)
        Billing.start(this)
        setContent { MaterialTheme { Surface { Home(this) } } }
    }
}

@Composable
fun Home(activity: ComponentActivity) {
    val s by Core.snap.collectAsState()
    val scope = rememberCoroutineScope()
    // remember keeps one Runner, and with it one failure state, across recompositions.
    val runner = remember { Runner(scope) }
    // The open folder's id; null shows the folder list.
    var open by remember { mutableStateOf<String?>(null) }
    // Android's folder picker answers a tree; one on the primary storage is "primary:<rel>".
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val tree = uri ?: return@rememberLauncherForActivityResult
        // For "primary:Photos" this gives volume "primary" and rel "Photos".
        val (volume, rel) = DocumentsContract.getTreeDocumentId(tree).split(':', limit = 2)
        // The primary volume maps to external storage; any other volume maps to /storage/<volume>.
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        runner.run("Folder not added") { Core.call("add_folder", mapOf("path" to File(root, rel).path)) }
    }
    Column(Modifier.padding(16.dp)) {
        Core.getStartError()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        runner.failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // If the open id is no longer in the snapshot, folder is null and the list shows again.
        val folder = s.folders.find { it.optString("id") == open }
        // Returning from the Column leaves the list out while a folder is open; its back action
        // sets open to null.
        if (folder != null) return@Column FolderFiles(folder, runner) { open = null }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            UpdateCard(s, runner)
            for (f in s.folders) ListItem(
                headlineContent = { Text(f.optString("label")) },
                supportingContent = { Text("${f.optInt("files")} files") },
                modifier = Modifier.clickable { open = f.optString("id") },
            )
            Button(onClick = { pick.launch(null) }) { AddFolderLabel() }
            // The offer shows only on a Play install, and only while the snapshot reports internet
            // sync off.
            if (Billing.fromPlay(activity) && !s.internet) {
                val price by Billing.price.collectAsState()
                val busy by Billing.busy.collectAsState()
                val problem by Billing.problem.collectAsState()
                // price stays null until Billing has one, and then the text shows no price.
                Text("Sync over the internet" + (price?.let { " for $it" } ?: ""))
                Button(onClick = { Billing.buy(activity) }, enabled = !busy) { Text("Buy internet sync") }
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            UpdatesSetting(s, runner)
        }
    }
}
