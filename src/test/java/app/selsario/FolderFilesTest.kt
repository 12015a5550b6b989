/*
 * Drives the folder file browser on MainActivity under Robolectric. It opens a folder, goes into a
 * directory, opens a file in a viewer, and uses the row menu's on request, download and keep
 * actions. Each step waits up to 5 s for the text or icon description it expects, because the
 * core's work and the screen's listing run off the main thread.
 */
package app.selsario

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FolderFilesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun icon(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for the folder's label on the home list, opens the folder, then waits for the given
     * row in its listing.
     */
    private fun open(label: String, row: String) {
        rule.waitUntil(5_000) { shows(label) }
        rule.onNodeWithText(label).performClick()
        rule.waitUntil(5_000) { shows(row) }
    }

    @Test
    fun browsesIntoADirectoryAndOpensAFileInAViewer() {
        addFolder("Notes", "sub/todo.txt" to "milk")
        open("Notes", "sub")
        rule.onNodeWithText("sub").performClick()
        rule.waitUntil(5_000) { shows("todo.txt") }
        rule.onNodeWithText("todo.txt").performClick()
        // The file is fetched off the main thread, so the test waits for the started activity.
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val viewer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("text/plain", viewer.type)
        // Only the read grant bit is checked; other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the FileProvider uri gives back the file's content.
        assertEquals("milk", rule.activity.contentResolver.openInputStream(viewer.data!!)!!.reader().readText())
        rule.onNodeWithText("Back").performClick()
        // Back leaves sub for the folder's top, where sub's row reads "1 files".
        rule.waitUntil(5_000) { shows("1 files") }
    }

    @Test
    fun rowMenuRequestsDownloadsAndKeepsAFile() {
        val (_, dir) = addFolder("Menu", "m.txt" to "data")
        open("Menu", "m.txt")
        fun menu(item: String) {
            rule.onNodeWithContentDescription("More").performClick()
            rule.onNodeWithText(item).performClick()
        }
        menu("Remove the copy from this phone")
        rule.waitUntil(5_000) { icon("On request") }
        // On request moves the file off the phone, so it is no longer in the folder on disk.
        assertFalse(File(dir, "m.txt").exists())
        val download = ByteArrayOutputStream()
        // Catches the download's stream, on the assumption that its insert gives row 1 under
        // Downloads.
        shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), download)
        menu("Download")
        // Downloading fetches the file, which brings it back, so the On request icon goes away and
        // the data arrives.
        rule.waitUntil(5_000) { !icon("On request") && download.size() > 0 }
        assertEquals("data", download.toString())
        menu("Keep on this phone")
        // After keeping, the entry is pinned, so its menu offers "Don't keep on this phone"
        // instead of removing the copy.
        rule.waitUntil(5_000) { icon("Kept on this phone") }
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Don't keep on this phone").assertExists()
    }
}
