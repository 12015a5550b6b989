/*
 * Maps a list index to that entry's key, for lazy lists keyed by index.
 */
package app.selsario

class FolderFilesItemsKey(
  private val key: ((FileEntry) -> Any),
  private val items: List<FileEntry>,
) : (Int) -> Any {
  override fun invoke(idx: Int): Any = key(items[idx])
}
