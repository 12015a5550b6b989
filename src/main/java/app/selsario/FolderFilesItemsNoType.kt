/*
 * A content-type function that returns null for every entry, so all rows share one type.
 */
package app.selsario

object FolderFilesItemsNoType : (FileEntry) -> Any? {
  override fun invoke(cur: FileEntry): Nothing? = null
}
