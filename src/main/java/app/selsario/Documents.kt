/*
 * Exposes the core's synced folders to the Android document picker as a DocumentsProvider.
 * Document ids take three shapes: "root", a bare folder id, or "folderId/rel" with rel a
 * slash-separated path inside that folder, and split turns an id into its two parts. Every entry
 * point first calls core(), then reads folders from Core.snap or entries from listFiles. Writes
 * either go straight to disk and are followed by a rescan_folders call, or go through Core.call.
 * Core.refresh later calls notifyDocuments so open listings reload.
 */
package app.selsario

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class Documents : DocumentsProvider() { // Android's Files app reads through here
    /**
     * Core.start returns at once after the first call, so calling this from every entry point is
     * cheap and covers the provider being queried before the core was started elsewhere.
     */
    private fun core() { Core.start(context!!) }
    /**
     * Folders whose "source" flag is set are left out of every listing and lookup here.
     */
    private fun folders() = Core.snap.value.folders.filter { !it.optBoolean("source") }
    private fun folder(id: String) = folders().find { it.optString("id") == id } ?: throw FileNotFoundException("That folder isn't synced on this phone.")
    /**
     * For example "f1/a/b.txt" gives ("f1", "a/b.txt") and "f1" gives ("f1", "").
     */
    private fun split(doc: String) = doc.substringBefore('/') to if ('/' in doc) doc.substringAfter('/') else ""

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: ROOT_COLS).apply {
        // When not signed in, the cursor has no rows, so the picker shows no root.
        core(); if (Core.snap.value.signedIn) newRow()
            .add("root_id", "selsario").add("document_id", "root").add("title", "Selsario")
            .add("summary", Core.snap.value.deviceName)
            .add("flags", DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD or DocumentsContract.Root.FLAG_SUPPORTS_CREATE)
            .add("icon", R.mipmap.ic_launcher)
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor = MatrixCursor(projection ?: DOC_COLS).apply {
        core()
        if (documentId == "root") dirRow("root", "Selsario", 0, false)
        else if ('/' in documentId) {
            val (folder, rel) = split(documentId)
            // Finds the entry in its parent's listing: for "f1/a/b.txt" it lists "a" and matches
            // rel "a/b.txt", and a top-level file lists rel "".
            val e = listFiles(folder, rel.substringBeforeLast('/', "")).firstOrNull { it.rel == rel } ?: throw FileNotFoundException(rel)
            entryRow(folder, e)
        } else dirRow(documentId, folder(documentId).optString("label"), 0, true)
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor = MatrixCursor(projection ?: DOC_COLS).apply {
        core()
        if (parentDocumentId == "root") folders().forEach { dirRow(it.optString("id"), it.optString("label"), 0, true) }
        else { val (folder, rel) = split(parentDocumentId); for (e in listFiles(folder, rel)) entryRow(folder, e) }
        setNotificationUri(context!!.contentResolver,
            DocumentsContract.buildChildDocumentsUri(authority(context!!.packageName), parentDocumentId))
    }

    private fun MatrixCursor.dirRow(doc: String, name: String, mtime: Long, writable: Boolean) {
        // An mtime of 0 leaves last_modified null, and every caller here passes 0. RowBuilder.add
        // by column name drops values whose column is not in the projection, so caller-supplied
        // projections still work.
        newRow().add("document_id", doc).add("mime_type", DocumentsContract.Document.MIME_TYPE_DIR)
            .add("_display_name", name).add("last_modified", if (mtime > 0) mtime else null)
            .add("flags", if (writable) DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE else 0)
    }
    private fun MatrixCursor.entryRow(folderId: String, f: FileEntry) {
        val doc = "$folderId/${f.rel}"
        if (f.dir) newRow().add("document_id", doc).add("mime_type", DocumentsContract.Document.MIME_TYPE_DIR)
            .add("_display_name", f.name).add("last_modified", f.mtime.takeIf { it > 0 })
            .add("flags", DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE or DocumentsContract.Document.FLAG_SUPPORTS_DELETE)
        else newRow().add("document_id", doc).add("mime_type", mimeOf(f.name)).add("_display_name", f.name)
            .add("last_modified", f.mtime).add("_size", f.size)
            .add("summary", if (!f.here) "On request" else null) // not stored locally; fetched when opened
            .add("flags", DocumentsContract.Document.FLAG_SUPPORTS_WRITE or DocumentsContract.Document.FLAG_SUPPORTS_DELETE)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        core()
        val (folder, rel) = split(documentId)
        if (rel.isEmpty()) throw FileNotFoundException("not a file")
        // A core failure surfaces as FileNotFoundException. The path fetchFile returns is opened
        // with the mode parsed from strings such as "r" or "rw".
        val path = try { fetchFile(folder, rel) } catch (e: CoreException) { throw FileNotFoundException(e.message) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        core()
        val (folder, rel) = split(parentDocumentId)
        val base = File(folder(folder).optString("path")).absoluteFile.normalize()
        val dir = File(base, rel).normalize()
        // normalize removes ".." segments, and File.startsWith compares whole path components, so
        // a rel that climbs out of the synced folder is rejected.
        if (!dir.startsWith(base)) throw FileNotFoundException(parentDocumentId)
        dir.mkdirs()
        val name = displayName.replace('/', '_')
        // On a name clash a counter goes before the extension: "a.txt" becomes "a (2).txt", then
        // "a (3).txt", and "notes" becomes "notes (2)".
        var f = File(dir, name); var n = 2
        while (f.exists()) {
            val ext = name.substringAfterLast('.', "")
            val base = if (ext.isEmpty()) name else name.removeSuffix(".$ext")
            f = File(dir, if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"); n++
        }
        if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        Core.call("rescan_folders") // let the core pick up the new entry
        return "$folder/${rel.let { if (it.isEmpty()) f.name else "$it/${f.name}" }}"
    }

    override fun deleteDocument(documentId: String) {
        core()
        val (folder, rel) = split(documentId)
        if (rel.isEmpty()) throw UnsupportedOperationException("Stop syncing a folder in Selsario.")
        // An id that is no longer in its parent listing counts as already deleted, so the method
        // returns without error.
        val e = listFiles(folder, rel.substringBeforeLast('/', "")).firstOrNull { it.rel == rel } ?: return
        deleteEntry(folder, e)
    }
    private fun deleteEntry(folder: String, f: FileEntry) {
        if (f.dir) {
            // Children are removed first because File.delete cannot remove a non-empty directory.
            for (c in listFiles(folder, f.rel)) deleteEntry(folder, c)
            // The directory is removed on disk and then rescanned; files go through the core's
            // delete_file instead. A directory that stays on disk fails the delete.
            val deleted = File(folder(folder).optString("path"), f.rel).delete()
            // The rescan runs before the check, so the core sees whatever was removed even when
            // the directory itself stays; check then throws IllegalStateException.
            Core.call("rescan_folders")
            check(deleted) { "Couldn't delete ${f.rel}." }
        } else Core.call("delete_file", mapOf("id" to folder, "rel" to f.rel))
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        parentDocumentId == "root" || documentId.startsWith("$parentDocumentId/")
    override fun getDocumentType(documentId: String): String =
        if ('/' !in documentId) DocumentsContract.Document.MIME_TYPE_DIR else super.getDocumentType(documentId)
    override fun onCreate() = true

    companion object {
        /**
         * The same authority builds the children notification URI in queryChildDocuments and the
         * URI in notifyDocuments.
         */
        fun authority(pkg: String) = "$pkg.documents"
        private val ROOT_COLS = arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.COLUMN_ICON)
        private val DOC_COLS = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_SUMMARY)
    }
}

// Tells clients of the provider that listings changed.
fun notifyDocuments(ctx: Context) {
    // Core.refresh calls this only when its signature of sign-in state and folder counts changes.
    ctx.contentResolver.notifyChange(Uri.parse("content://${Documents.authority(ctx.packageName)}/"), null)
}
