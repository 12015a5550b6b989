/*
 * Turns a per-entry content-type function into a lookup by index in items.
 */
package app.selsario

class FolderFilesItemsContentType(
  private val contentType: ((FileEntry) -> Any?),
  private val items: List<FileEntry>,
) : (Int) -> Any? {
  override fun invoke(idx: Int): Any? = contentType(items[idx])
}
