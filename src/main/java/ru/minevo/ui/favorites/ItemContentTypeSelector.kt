/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package ru.minevo.ui.favorites

class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
