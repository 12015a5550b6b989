package app.selsario

import android.os.Environment
import java.io.File

// A folder on the phone's storage with the given files (path to text), added to the core, which then
// reports it.
fun addFolder(name: String, vararg files: Pair<String, String>): Pair<String, File> {
    val dir = File(Environment.getExternalStorageDirectory(), name)
    dir.mkdirs()
    // Makes parent directories, so a nested rel like "a/b.txt" works.
    for ((rel, text) in files) File(dir, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    val id = Core.call("add_folder", mapOf("path" to dir.path)) as String
    // Refreshes so the snapshot reports the new folder before the caller looks.
    Core.refresh()
    return id to dir
}
