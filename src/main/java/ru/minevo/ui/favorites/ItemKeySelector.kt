/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package ru.minevo.ui.favorites

class ItemKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    return key(items[i])
  }
}
