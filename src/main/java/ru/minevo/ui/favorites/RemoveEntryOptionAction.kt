/*
 * Calls the view model to remove one favorite entry, passing the entry's id together with its
 * category.
 */
package ru.minevo.ui.favorites

internal class RemoveEntryOptionAction(
        private val viewModel: FavoriteFolderViewModel, private val item: RecentFavoriteItem) :
        () -> Unit {
  override fun invoke() {
    viewModel.removeEntry(item.entry.id, item.entry.category)
  }
}
