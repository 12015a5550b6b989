/*
 * Tests the update card and its notice. Placing a newer release in the folder that EFP_SERVICE
 * names makes the core report an update, which shows a card and posts exactly one notification.
 * The card's Install button hands the downloaded apk to an installer. The selectable updates
 * setting hides the card and brings it back.
 */
package app.selsario

import android.app.NotificationManager
import androidx.compose.ui.test.isSelectable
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
class UpdatesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Puts one release on the website (the folder that EFP_SERVICE names) and waits for its card.
    private fun publish(version: String): String {
        // Empties the folder first so that only this release is offered; the core offers the
        // newest file it finds there.
        val site = File(System.getenv("EFP_SERVICE")!!).apply { mkdirs(); listFiles()!!.forEach { it.delete() } }
        // The core offers a release only if its version is newer than the app's own version name.
        File(site, "update-$version.apk").apply { writeText("release $version"); deleteOnExit() }
        Core.refresh()
        val card = "Selsario $version is available."
        rule.waitUntil(5_000) { shows(card) }
        return card
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aNoticeTellsOnceAndTheCardInstallsTheRelease() {
        publish("9.9.9")
        val notices = rule.activity.getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notice was posted.
        val notice = shadowOf(notices).allNotifications.single()
        assertEquals(R.drawable.ic_stat_selsario, notice.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        notices.cancelAll()
        Core.refresh()
        rule.waitForIdle()
        // After the notice is cleared, another refresh with the same release posts nothing new, so
        // the notice is shown only once.
        assertEquals(0, shadowOf(notices).allNotifications.size)
        rule.onNodeWithText("Install").performClick()
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val installer = shadowOf(rule.activity).nextStartedActivity
        // The installer gets the apk type and reads the release's bytes through the uri it was
        // given.
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("release 9.9.9", rule.activity.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
    }

    @Test
    fun theSettingTurnsTheCardOffAndOn() {
        val card = publish("9.9.8")
        // The second selectable option turns updates off, and the snapshot then reads "off".
        rule.onAllNodes(isSelectable())[1].performClick()
        rule.waitUntil(5_000) { !shows(card) }
        assertEquals("off", Core.snap.value.j.optString("updates"))
        // The first option turns updates back on and brings the card back.
        rule.onAllNodes(isSelectable())[0].performClick()
        rule.waitUntil(5_000) { shows(card) }
    }
}
