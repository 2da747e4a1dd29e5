/*
 * Calls the view model to remove one favorite entry, identified by its id and category.
 */
package ru.minevo.ui.favorites

internal class RemoveEntryAction(
    private val viewModel: FavoriteFolderViewModel,
    private val item: RecentFavoriteItem
) : () -> Unit {
  override fun invoke() {
    viewModel.removeEntry(item.entry.id, item.entry.category)
  }
}
