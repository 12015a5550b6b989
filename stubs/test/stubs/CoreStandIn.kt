// Stand-in for the app's native sync core (the Go library behind Mobile), which is not here. It
// does the core's work on the phone's own files: folders are directories, and a file "on request"
// has its copy moved into this stand-in's store in the data dir, standing in for the copy on the
// person's other devices. It also stands in for the service: one local account, the purchase check
// (always unpaid) and the website's releases (update-<version>.apk files in the "service" folder).
package stubs

import app.selsario.BuildConfig
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CoreStandIn {
    private class Folder(val id: String, val path: String, val pinned: MutableSet<String>, val away: MutableSet<String>)

    private val lock = java.lang.Object()
    private var dir: File? = null
    private var name = ""
    private var service: File? = null
    private var account = ""
    private var mode = "tell"
    private var addresses = ""
    private var folders = mutableListOf<Folder>()
    private var changed = false

    fun open(dataDir: String, info: String): String = synchronized(lock) {
        val d = File(dataDir)
        if (!d.isDirectory && !d.mkdirs()) return JSONObject().put("error", "The core can't keep its data in $dataDir.").toString()
        val i = JSONObject(info)
        name = i.optString("name")
        service = i.optString("service").takeIf { it.isNotEmpty() }?.let(::File)
        // Like the core's own failures, a damaged state file is told in plain text, not JSON.
        val saved = try {
            File(d, "state.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
        } catch (e: JSONException) { return "state.json is damaged: ${e.message}" }
        account = saved.optString("account").ifEmpty { UUID.randomUUID().toString() }
        mode = saved.optString("updates", mode)
        addresses = addresses.ifEmpty { saved.optString("addresses") }
        val fs = saved.optJSONArray("folders") ?: JSONArray()
        folders = MutableList(fs.length()) {
            val o = fs.getJSONObject(it)
            Folder(o.getString("id"), o.getString("path"), strings(o.getJSONArray("pinned")), strings(o.getJSONArray("away")))
        }
        dir = d
        touched()
        ""
    }

    fun call(method: String, payload: String): String = synchronized(lock) {
        try {
            val a = JSONObject(payload)
            val result = answer(method, a)
            if (method != "snapshot" && method != "list_files") touched()
            JSONObject().put("ok", true).put("result", result ?: JSONObject.NULL).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: e.toString()).toString()
        }
    }

    fun waitChange(timeoutMs: Long): Boolean = synchronized(lock) {
        if (!changed) lock.wait(timeoutMs)
        changed.also { changed = false }
    }

    private fun answer(method: String, a: JSONObject): Any? = when (method) {
        "snapshot" -> JSONObject().put("signed_in", true).put("device_name", name).put("account", JSONObject().put("id", account))
            .put("internet", false).put("updates", mode).put("addresses", addresses)
            .put("update", newest()?.let { JSONObject().put("version", it.first) })
            .put("folders", JSONArray(folders.map { f ->
                val all = files(f, "")
                JSONObject().put("id", f.id).put("label", File(f.path).name).put("path", f.path).put("source", false)
                    .put("on_request", true).put("files", all.size).put("here_files", all.count { it !in f.away })
                    .put("bytes", all.sumOf { copy(f, it).length() })
            }))
        "set_addresses" -> { addresses = a.getString("addresses"); null }
        "add_folder" -> {
            val d = File(a.getString("path")).absoluteFile
            if (!d.isDirectory) throw IOException("${d.path} isn't a folder on this phone.")
            (folders.find { it.path == d.path } ?: Folder(UUID.randomUUID().toString().take(8), d.path, mutableSetOf(), mutableSetOf())
                .also { folders.add(it) }).id
        }
        "list_files" -> {
            val f = folder(a)
            val rel = a.getString("rel")
            val d = File(f.path, rel)
            if (!d.isDirectory) throw IOException("There's no directory $rel in this folder.")
            val names = d.list()!!.toList() + f.away.filter { it.substringBeforeLast('/', "") == rel }.map { it.substringAfterLast('/') }
            JSONArray(names.distinct().sorted().map { entry(f, if (rel.isEmpty()) it else "$rel/$it") })
        }
        "fetch_file" -> {
            val f = folder(a)
            val rel = a.getString("rel")
            val file = File(f.path, rel)
            bringBack(f, rel)
            if (!file.isFile) throw IOException("There's no file $rel in this folder.")
            file.absolutePath
        }
        "request_file" -> {
            val f = folder(a)
            val rel = a.getString("rel")
            f.pinned.removeAll { within(it, rel) }
            for (r in files(f, rel).filter { it !in f.away }) {
                move(File(f.path, r), stored(f, r))
                f.away.add(r)
            }
            null
        }
        "keep_file" -> { folder(a).let { it.pinned.add(a.getString("rel")); bringBack(it, a.getString("rel")) }; null }
        "delete_file" -> {
            val f = folder(a)
            val rel = a.getString("rel")
            val all = files(f, rel)
            if (all.isEmpty() && !File(f.path, rel).exists()) throw IOException("There's no file $rel in this folder.")
            all.forEach { stored(f, it).delete() }
            File(f.path, rel).deleteRecursively()
            f.away.removeAll(all.toSet())
            f.pinned.removeAll { within(it, rel) }
            null
        }
        "rescan_folders" -> null
        "set_update_mode" -> { mode = a.getString("mode"); null }
        "download_update" -> {
            val (version, file) = newest() ?: throw IOException("No newer release is available.")
            file.copyTo(File(dir, "update-$version.apk"), true).absolutePath
        }
        "store_verify" -> throw IOException("The service couldn't confirm this purchase, so internet sync stays off.")
        else -> throw IOException("The core has no call named $method.")
    }

    private fun entry(f: Folder, rel: String): JSONObject {
        val here = File(f.path, rel)
        val all = files(f, rel)
        val away = all.count { it in f.away }
        val src = if (here.exists()) here else stored(f, rel)
        return JSONObject().put("rel", rel).put("name", rel.substringAfterLast('/')).put("dir", here.isDirectory)
            .put("here", away == 0).put("pinned", f.pinned.any { within(rel, it) }).put("files", all.size).put("away", away)
            .put("mtime", src.lastModified()).put("size", if (here.isDirectory) 0 else src.length())
    }

    // Every file at or under rel, on the phone or on request.
    private fun files(f: Folder, rel: String): List<String> {
        val base = File(f.path)
        val here = File(base, rel).walk().filter { it.isFile }.map { it.relativeTo(base).invariantSeparatorsPath }
        return (here + f.away.filter { within(it, rel) }).distinct().toList()
    }

    private fun bringBack(f: Folder, rel: String) {
        for (r in f.away.filter { within(it, rel) }) {
            move(stored(f, r), File(f.path, r))
            f.away.remove(r)
        }
    }

    private fun newest(): Pair<String, File>? = if (mode == "off") null else service?.listFiles().orEmpty()
        .mapNotNull { file -> Regex("update-(.+)\\.apk").matchEntire(file.name)?.let { it.groupValues[1] to file } }
        .filter { newer(it.first, BuildConfig.VERSION_NAME) > 0 }
        .maxWithOrNull { x, y -> newer(x.first, y.first) }

    private fun newer(x: String, y: String): Int {
        val a = x.split('.').map { it.toIntOrNull() ?: 0 }
        val b = y.split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 }.compareTo(b.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    private fun folder(a: JSONObject) = folders.find { it.id == a.getString("id") } ?: throw IOException("That folder isn't synced.")
    private fun within(rel: String, top: String) = top.isEmpty() || rel == top || rel.startsWith("$top/")
    private fun stored(f: Folder, rel: String) = File(dir, "away/${f.id}/$rel")
    private fun copy(f: Folder, rel: String) = if (rel in f.away) stored(f, rel) else File(f.path, rel)
    private fun strings(a: JSONArray) = MutableList(a.length()) { a.getString(it) }.toMutableSet()

    private fun move(from: File, to: File) {
        to.parentFile!!.mkdirs()
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    // Keeps the state in the data dir and wakes the change pump.
    private fun touched() {
        dir?.let { d ->
            d.mkdirs()
            File(d, "state.json").writeText(JSONObject().put("account", account).put("updates", mode).put("addresses", addresses)
                .put("folders", JSONArray(folders.map {
                    JSONObject().put("id", it.id).put("path", it.path).put("pinned", JSONArray(it.pinned)).put("away", JSONArray(it.away))
                })).toString())
        }
        changed = true
        lock.notifyAll()
    }
}
