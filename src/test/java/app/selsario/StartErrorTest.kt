/*
 * Checks that a core which fails to open shows the reason on the home screen while the rest of the
 * screen still works. Each class puts a damaged core data dir in place before launching
 * MainActivity. Each class also runs apart from the others, because the core opens only once per
 * process.
 */
package app.selsario

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Apart from StartTest: the core opens once a process.
@RunWith(RobolectricTestRunner::class)
class StartErrorTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aCoreThatCannotOpenShowsWhyOnTheHomeScreen() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // A plain file at the data dir's path can't become a directory, so opening the core fails
        // with a JSON error.
        app.filesDir.resolve("core").writeText("a file where the core's data dir should be")
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("The core can't keep its data in", substring = true).assertExists()
        // The add-folder button still shows below the error.
        rule.onNodeWithText("Add a folder…").assertExists()
    }
}

// A core that fails in plain text, apart again: the core opens once a process.
@RunWith(RobolectricTestRunner::class)
class StartPlainErrorTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aPlainTextFailureIsShownAsItIs() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // A truncated state.json makes the core answer in plain text, and the screen shows that
        // text as given.
        app.filesDir.resolve("core").apply { mkdirs(); resolve("state.json").writeText("{\"folders\": [") }
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("state.json is damaged", substring = true).assertExists()
    }
}
