/*
 * A key function that ignores its argument and always returns null.
 */
package ru.minevo.ui.favorites

object NullItemKey : (Any?) -> Void? {
  override fun invoke(it: Any?): Void? = null
}
