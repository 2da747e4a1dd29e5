/*
 * Binds one favorite music folder to its click callback, so calling it forwards exactly that
 * folder.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteMusicFolder

internal class FolderClickAction(
        private val onMusicFolderClick: (FavoriteMusicFolder) -> Unit,
        private val folder: FavoriteMusicFolder,
) : () -> Unit {
  override fun invoke() {
    onMusicFolderClick(folder)
  }
}
