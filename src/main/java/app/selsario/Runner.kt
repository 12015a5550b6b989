package app.selsario

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the screen's work off the main thread; a failure is shown as its message with the core's error.
class Runner(private val scope: CoroutineScope) {
    val failure = mutableStateOf<String?>(null)

    /**
     * block runs on IO. The message and onFail run back on the scope's thread. failure keeps the
     * last message; a later success doesn't clear it.
     */
    fun run(failMessage: String, onFail: () -> Unit = {}, block: () -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                failure.value = "$failMessage: ${e.message}"
                onFail()
            }
        }
    }
}
