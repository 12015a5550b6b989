/*
 * Adds a folder the way the system picker answers and checks that the home list shows it with its
 * file count. It then checks that a few resource ids map back to their entry names.
 */
package app.selsario

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aPickedFolderIsAddedAndListedWithItsFileCount() {
        File(Environment.getExternalStorageDirectory(), "Photos").apply { mkdirs(); resolve("a.jpg").writeText("a"); resolve("b.jpg").writeText("b") }
        rule.onNodeWithText("Add a folder…").performClick()
        val activity = shadowOf(rule.activity)
        // A tree on the primary volume: Home maps "primary:Photos" to Photos on external storage,
        // which holds two files.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Photos")
        // Answers the intent that the button started with RESULT_OK and the tree, as the picker
        // would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("2 files").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Photos").assertExists()
        // Each resource id must map back to its given entry name.
        val ids = listOf(R.mipmap.ic_launcher, R.xml.file_paths, R.drawable.ic_stat_selsario)
        assertEquals(listOf("ic_launcher", "file_paths", "ic_stat_selsario"), ids.map(rule.activity.resources::getResourceEntryName))
    }
}
