/*
 * Lists a favorite folder's path through the view model's browser with the given source config,
 * passing the nullable result through unchanged.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.FolderListing

internal class FolderListingRequest(
    private val model: FavoriteFolderViewModel,
    private val config: MusicSourceConfig,
    private val folder: FavoriteMusicFolder,
) {
    suspend fun load(): FolderListing? {
        return model.browser.listFolder(config, folder.path)
    }
}
