/*
 * Calls the view model to move one favorite entry into uncategorized, identified by its id and
 * category.
 */
package ru.minevo.ui.favorites

internal class MoveToUncategorizedMenuAction(
    private val viewModel: FavoriteFolderViewModel,
    private val item: RecentFavoriteItem
) : () -> Unit {
  override fun invoke() {
    viewModel.moveToUncategorized(item.entry.id, item.entry.category)
  }
}
