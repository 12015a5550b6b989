/*
 * Builds the parts of one row in a synced folder's file list: its headline, supporting line and
 * icon, plus click and menu actions as function objects. Each action captures the row's entry, the
 * Runner, the menu's expanded state and the busy state that all rows share. Opening and
 * downloading set busy to the entry's rel before their core work on the Runner, and clear it in a
 * finally. Each menu action closes the menu first, then calls the core with the folder id and the
 * entry's rel.
 */
package app.selsario

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.text.format.Formatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * A directory opens in the list; a file is fetched (busy holds its rel meanwhile) and shown in a viewer.
 */
class FolderFilesItemOpen(
  private val cur: FileEntry,
  private val open: (FileEntry) -> Unit,
  private val runner: Runner,
  private val busy: MutableState<String?>,
  private val ctx: Context,
  private val id: String,
) : () -> Unit {
  override fun invoke() {
    // A directory goes to open, which in FolderFiles changes the listed rel; busy is not touched.
    if (cur.dir) return open(cur)
    busy.value = cur.rel
    runner.run("File not opened") {
      try {
        viewFile(ctx, fetchFile(id, cur.rel), mimeOf(cur.name))
      } finally {
        // This runs even when the fetch or the viewer start throws, so the row never stays busy;
        // the Runner then shows the failure under "File not opened".
        busy.value = null
      }
    }
  }
}

@Composable
fun FolderFilesHeadline(cur: FileEntry) = Text(cur.name)

/**
 * A directory reads, for example, "3 files, 1 on request", with the away part only when away > 0.
 * A file shows its size, then its mtime (milliseconds since the epoch) as a short date and time.
 */
@Composable
fun FolderFilesSupporting(cur: FileEntry) = Text(
  if (cur.dir) "${cur.files} files" + (if (cur.away > 0) ", ${cur.away} on request" else "")
  else Formatter.formatShortFileSize(LocalContext.current, cur.size) + " · " +
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(cur.mtime))
)

@Composable
fun FolderFilesLeading(cur: FileEntry) =
  if (cur.dir) Icon(Icons.Outlined.Folder, contentDescription = "Folder")
  else Icon(Icons.Outlined.InsertDriveFile, contentDescription = "File")

class FolderFilesOpenMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
  override fun invoke() { expanded.value = true }
}

class FolderFilesCloseMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
  override fun invoke() { expanded.value = false }
}

/**
 * A kept entry stops being kept; any other gives up its copy on the phone until it is asked for.
 */
class FolderFilesRequestAction(
  private val runner: Runner,
  private val expanded: MutableState<Boolean>,
  private val id: String,
  private val cur: FileEntry,
) : () -> Unit {
  override fun invoke() {
    // The menu is closed before the work is queued. A failure shows "Not set to on request"
    // followed by the core's message.
    expanded.value = false
    runner.run("Not set to on request") { Core.call("request_file", mapOf("id" to id, "rel" to cur.rel)) }
  }
}

/**
 * The label follows pinned, but both wordings run the same request_file action.
 */
@Composable
fun FolderFilesRequestLabel(cur: FileEntry) =
  Text(if (cur.pinned) "Don't keep on this phone" else "Remove the copy from this phone")

class FolderFilesKeepAction(
  private val runner: Runner,
  private val expanded: MutableState<Boolean>,
  private val id: String,
  private val cur: FileEntry,
) : () -> Unit {
  override fun invoke() {
    expanded.value = false
    // The core pins the rel and brings back any copies under it that are on request.
    runner.run("Not kept on this phone") { Core.call("keep_file", mapOf("id" to id, "rel" to cur.rel)) }
  }
}

/**
 * Fetches the file and copies it into the phone's Downloads; the row is busy meanwhile.
 */
class FolderFilesDownloadAction(
  private val cur: FileEntry,
  private val runner: Runner,
  private val expanded: MutableState<Boolean>,
  private val busy: MutableState<String?>,
  private val ctx: Context,
  private val id: String,
) : () -> Unit {
  override fun invoke() {
    expanded.value = false
    busy.value = cur.rel
    runner.run("Not downloaded") {
      try {
        val path = fetchFile(id, cur.rel)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, cur.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(cur.name))
        // insert gives null when the provider refuses the row. The !! then throws, and the Runner
        // reports that under "Not downloaded".
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        // Copies from the path that fetchFile returned; use closes both streams even when the copy
        // fails.
        ctx.contentResolver.openOutputStream(uri)!!.use { out -> File(path).inputStream().use { it.copyTo(out) } }
      } finally {
        busy.value = null
      }
    }
  }
}
