/*
 * Binds one favorite disc to a click callback, so invoking it passes that disc.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteDisc

internal class DiscClickAction(
    private val onDiscClick: (FavoriteDisc) -> Unit,
    private val disc: FavoriteDisc
) : () -> Unit {
  override fun invoke() {
    onDiscClick(disc)
  }
}
