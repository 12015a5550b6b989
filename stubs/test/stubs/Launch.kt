// The host's part of starting the app: Robolectric stands in for the phone. Launch starts
// MainActivity on the core's stand-in, answers Android's folder picker (absent here) with the folder
// that FOLDER names, prints the texts on the screen and saves it as target/screen.png.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import app.selsario.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getenv("FOLDER")?.let { File(it).absoluteFile }?.let { folder ->
            ShadowEnvironment.setExternalStorageDirectory(folder.parentFile!!.toPath())
            rule.onNodeWithText("Add a folder…").performClick()
            val activity = shadowOf(rule.activity)
            val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:${folder.name}")
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
            rule.waitUntil(5_000) { rule.onAllNodesWithText(folder.name).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.waitForIdle()
        rule.onRoot().printToString(Int.MAX_VALUE).lines().filter { "Text = " in it }.forEach { println(it.trimStart('|', ' ')) }
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
