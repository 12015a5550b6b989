/*
 * Tests the app's documents provider through the ContentResolver, the way other apps reach it. It
 * covers roots and listings, opening, creating and deleting documents, summaries and flags for
 * files on request, refused requests, and change notices. Each test adds its own folder on
 * external storage with addFolder. A document id is the folder id followed by a slash-joined path,
 * and the tests check these ids against the files on disk.
 */
package app.selsario

import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val resolver: ContentResolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    private val authority = "app.selsario.documents"

    /**
     * Queries the roots and closes the cursor before any test body runs; a null cursor would throw
     * here.
     */
    init { resolver.query(DocumentsContract.buildRootsUri(authority), null, null as Bundle?, null)!!.close() }

    private fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)
    /**
     * Reads one column from every row, in cursor order; getColumnIndexOrThrow throws if the column
     * is missing.
     */
    private fun rows(uri: Uri, column: String = Document.COLUMN_DISPLAY_NAME) = resolver.query(uri, null, null as Bundle?, null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(column)) }
    }
    private fun children(id: String, column: String = Document.COLUMN_DISPLAY_NAME) = rows(DocumentsContract.buildChildDocumentsUri(authority, id), column)

    @Test
    fun browsesOpensCreatesAndDeletesThroughTheResolver() {
        val (id, dir) = addFolder("Shared", "a/b.txt" to "hi")
        // The single root's summary is the device name from the core's snapshot.
        assertEquals(listOf(Core.snap.value.deviceName), rows(DocumentsContract.buildRootsUri(authority), DocumentsContract.Root.COLUMN_SUMMARY))
        // Uses "in" rather than equality, so other folders under the root don't affect the check.
        assertTrue("Shared" in children("root"))
        assertEquals(listOf("a"), children(id))
        assertEquals(listOf("b.txt"), children("$id/a"))
        assertEquals("hi", resolver.openInputStream(doc("$id/a/b.txt"))!!.reader().readText())
        val made = DocumentsContract.createDocument(resolver, doc("$id/a"), "text/plain", "c.txt")!!
        // A new document's id is its parent's id plus its name.
        assertEquals("$id/a/c.txt", DocumentsContract.getDocumentId(made))
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("$id/a/b.txt")))
        assertEquals(listOf("c.txt"), children("$id/a"))
        // Deleting through the provider removes the file on disk.
        assertFalse(File(dir, "a/b.txt").exists())
    }

    @Test
    fun listsFlagsAndOnRequestAndBringsAFileBackWhenOpened() {
        val (id, dir) = addFolder("Away", "d/x.txt" to "x", "y.txt" to "y")
        // y.txt is set on request before listing, so its copy leaves the phone.
        Core.call("request_file", mapOf("id" to id, "rel" to "y.txt"))
        // Rows come sorted by name, d before y.txt: the directory has no summary, and the file on
        // request reads "On request".
        assertEquals(listOf(null, "On request"), children(id, Document.COLUMN_SUMMARY))
        // The directory allows create and delete; the file allows write and delete.
        assertEquals(listOf(Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE),
            children(id, Document.COLUMN_FLAGS).map { it.toInt() })
        // Querying the folder's own id gives one row, named by its label.
        assertEquals(listOf("Away"), rows(doc(id)))
        assertEquals(listOf("text/plain"), rows(doc("$id/y.txt"), Document.COLUMN_MIME_TYPE))
        assertEquals("y", resolver.openInputStream(doc("$id/y.txt"))!!.reader().readText())
        // Opening the file brought it back, so it is on disk again after the read.
        assertEquals("y", File(dir, "y.txt").readText())
    }

    @Test
    fun createsUniqueNamesAndDirectoriesAndDeletesWholeDirectories() {
        val (id, dir) = addFolder("Made", "full/one.txt" to "1", "full/deep/two.txt" to "2")
        val names = List(2) { DocumentsContract.getDocumentId(DocumentsContract.createDocument(resolver, doc(id), "text/plain", "a.txt")) }
        // Creating a.txt twice keeps both files; the second gets " (2)" before its extension.
        assertEquals(listOf("$id/a.txt", "$id/a (2).txt"), names)
        DocumentsContract.createDocument(resolver, doc(id), Document.MIME_TYPE_DIR, "new")
        assertTrue(File(dir, "new").isDirectory)
        // A directory with nested files and subdirectories is deleted whole.
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("$id/full")))
        assertFalse(File(dir, "full").exists())
    }

    @Test
    fun refusesUnknownFoldersClimbingOutAndDeletingAFolder() {
        val (id, dir) = addFolder("Kept", "k.txt" to "k")
        // An unknown folder id gives a null cursor rather than an exception.
        assertNull(resolver.query(doc("nope"), null, null as Bundle?, null))
        // A path that climbs out of the folder with .. is refused with FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { DocumentsContract.createDocument(resolver, doc("$id/../.."), "text/plain", "x") }
        // Deleting a synced folder itself is refused with a message pointing to the app, and its
        // files stay.
        val refused = assertThrows(UnsupportedOperationException::class.java) { DocumentsContract.deleteDocument(resolver, doc(id)) }
        assertEquals("Stop syncing a folder in Selsario.", refused.message)
        assertTrue(File(dir, "k.txt").exists())
    }

    @Test
    fun listingsAreToldWhenTheFoldersChange() {
        val listing: Cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, "root"), null, null as Bundle?, null)!!
        val top = Uri.parse("content://$authority/")
        // The listing's notification uri lies under the authority's top uri.
        assertTrue(listing.notificationUri.toString().startsWith(top.toString()))
        // Android tells a uri's observers when one of its ancestors changes.
        val told = CountDownLatch(1)
        // The observer is registered on the top uri with descendants included.
        resolver.registerContentObserver(top, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) = told.countDown()
        })
        addFolder("New")
        // Adding a folder must produce a notice within 5 s.
        assertTrue(told.await(5, TimeUnit.SECONDS))
    }
}
