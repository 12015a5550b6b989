package app.selsario

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// One entry of a folder's directory, as the core's list_files reports it.
data class FileEntry(
    val rel: String, val name: String, val dir: Boolean, val here: Boolean, val pinned: Boolean,
    val files: Int, val away: Int, val mtime: Long, val size: Long,
)

/**
 * The cast fails if the core answers anything but an array. Keys that are missing come out as "",
 * false or 0. Entries keep the core's order.
 */
fun listFiles(folder: String, rel: String): List<FileEntry> {
    val a = Core.call("list_files", mapOf("id" to folder, "rel" to rel)) as JSONArray
    return List(a.length()) {
        val o = a.getJSONObject(it)
        FileEntry(o.optString("rel"), o.optString("name"), o.optBoolean("dir"), o.optBoolean("here"), o.optBoolean("pinned"),
            o.optInt("files"), o.optInt("away"), o.optLong("mtime"), o.optLong("size"))
    }
}

// The file's path on the phone; the core brings it back first when it is on request.
fun fetchFile(folder: String, rel: String) = Core.call("fetch_file", mapOf("id" to folder, "rel" to rel)) as String

/**
 * Only the text after the last dot counts, lowercased: "Report.PDF" gives "pdf". A name with no
 * dot gives "", which falls back to octet-stream, as does an extension Android doesn't know.
 */
fun mimeOf(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"

// One directory of a synced folder; rel "" is its top.
@Composable
fun FolderFiles(folder: JSONObject, runner: Runner, onBack: () -> Unit) {
    val id = folder.optString("id")
    val ctx = LocalContext.current
    val s by Core.snap.collectAsState()
    // Keyed by id, so opening another folder starts again at its top with an empty list.
    var rel by remember(id) { mutableStateOf("") }
    var listed by remember(id) { mutableStateOf(emptyList<FileEntry>()) }
    // Holds the rel of the row being fetched, or null. It is one value for all rows, so only one
    // fetch shows as busy at a time.
    val busy = remember { mutableStateOf<String?>(null) }
    // Lists again on every new snapshot as well as on a move, so a keep, request or fetch done
    // through the core shows up. After a failure the old list stays.
    LaunchedEffect(s, rel) { runner.run("Files not listed") { listed = listFiles(id, rel) } }
    // Climbs one level: "a/b" becomes "a", and "a" becomes "". Only at the top does it leave the
    // screen.
    val back = { if (rel.isEmpty()) onBack() else rel = rel.substringBeforeLast('/', "") }
    // The system back gesture climbs the same way as the button.
    BackHandler(onBack = back)
    TextButton(onClick = back) { Text("Back") }
    Text(if (rel.isEmpty()) folder.optString("label") else rel)
    // Remembered per folder, so rows get the same lambda on every recomposition.
    val open = remember(id) { { e: FileEntry -> rel = e.rel } }
    // One list for the whole pass: the listing may be replaced from another thread meanwhile.
    val items = listed
    val content = FolderFilesItemContent(items, open, runner, ctx, id, busy, folder.optBoolean("on_request"))
    LazyColumn {
        // Rows are keyed by rel, so a row's state stays with its entry when the listing changes.
        items(items.size, FolderFilesItemsKey(FileEntry::rel, items), FolderFilesItemsContentType(FolderFilesItemsNoType, items)) { content(this, it) }
    }
}

// The fixed slots of a row's menu, made once and shared by every row.
object FolderFilesMenu {
    val moreIcon: @Composable () -> Unit = { MoreVertIcon() }
    val keepLabel: @Composable () -> Unit = { Text("Keep on this phone") }
    val downloadLabel: @Composable () -> Unit = { Text("Download") }
}

// Hands a file to the app that shows its type, through the FileProvider.
fun viewFile(ctx: Context, path: String, type: String) {
    // The authority must match the FileProvider declared as packageName + ".files". A path outside
    // its configured paths throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", File(path))
    // The read grant lets the viewer open the uri without any storage permission. If no app takes
    // the type, the throw becomes the runner's failure.
    ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
