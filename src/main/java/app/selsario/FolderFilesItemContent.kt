/*
 * Draws one row of a lazy folder list for the entry at a given index, as a Material ListItem whose
 * headline, supporting and leading slots come from helper composables. The trailing slot shows a
 * status icon and an overflow menu with request, keep and download items. The shared busy state
 * ties the rows together: while it is non-null, every row's click is disabled, and the row whose
 * rel matches it shows a spinner. Click handlers are built once per key set with remember, and the
 * menu actions receive the expanded state so they can act on the menu.
 */
package app.selsario

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FolderFilesItemContent(
  private val items: List<FileEntry>,
  private val open: (FileEntry) -> Unit,
  private val runner: Runner,
  private val ctx: Context,
  private val id: String,
  private val busy: MutableState<String?>,
  private val onRequest: Boolean,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, idx: Int) {
    // Throws if idx is outside items, so the caller's item count must match this list.
    val cur = items[idx]
    val idle = busy.value == null
    // The handler is rebuilt only when one of these keys changes; busy is passed in but is not a
    // key, so the same state object is kept across rebuilds.
    val doOpen = remember(cur, open, runner, ctx, id) {
      FolderFilesItemOpen(cur, open, runner, busy, ctx, id)
    }
    ListItem(
      modifier = Modifier.clickable(enabled = idle, onClick = doOpen),
      headlineContent = { FolderFilesHeadline(cur) },
      supportingContent = { FolderFilesSupporting(cur) },
      leadingContent = { FolderFilesLeading(cur) },
      trailingContent = {
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The spinner takes precedence, so a busy pinned or remote entry shows it instead of its
          // icon.
          if (busy.value == cur.rel) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
          } else {
            if (cur.pinned) {
              Icon(imageVector = Icons.Outlined.PushPin, contentDescription = "Kept on this phone")
            } else {
              // An unpinned entry that is here gets no icon at all.
              if (!cur.here) {
                Icon(
                  imageVector = Icons.Outlined.CloudDownload,
                  contentDescription = if (cur.dir) "Some files on request" else "On request"
                )
              }
            }
          }
          // Each row keeps its own open flag, so opening one row's menu leaves the other rows'
          // menus closed.
          val expanded = remember { mutableStateOf(false) }
          val onOpenMenu = remember(expanded) { FolderFilesOpenMenu(expanded) }
          IconButton(onClick = onOpenMenu, content = FolderFilesMenu.moreIcon)
          val onClose = remember(expanded) { FolderFilesCloseMenu(expanded) }
          DropdownMenu(expanded = expanded.value, onDismissRequest = onClose) {
            if (onRequest) {
              val request = remember(runner, id, cur) {
                FolderFilesRequestAction(runner, expanded, id, cur)
              }
              DropdownMenuItem(
                text = { FolderFilesRequestLabel(cur) },
                onClick = request
              )
            }
            // Keeping is offered only while something of the entry is on the phone
            if (onRequest && !cur.pinned && if (cur.dir) cur.away < cur.files else cur.here) {
              val keep = remember(runner, id, cur) {
                FolderFilesKeepAction(runner, expanded, id, cur)
              }
              DropdownMenuItem(
                text = FolderFilesMenu.keepLabel,
                onClick = keep
              )
            }
            // Download appears only for files, whatever the value of onRequest.
            if (!cur.dir) {
              val download = remember(cur, runner, ctx, id) {
                FolderFilesDownloadAction(cur, runner, expanded, busy, ctx, id)
              }
              DropdownMenuItem(
                text = FolderFilesMenu.downloadLabel,
                onClick = download
              )
            }
          }
        }
      }
    )
  }
}
