/*
 * Lists one favorite subfolder by passing the source config and the subfolder's path to the view
 * model's browser, returning a nullable listing.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.FolderListing

internal class ListSubfolder(
    private val model: MusicFolderContentsViewModel,
    private val config: MusicSourceConfig,
    private val subfolder: FavoriteSubfolder,
) {
    suspend operator fun invoke(): FolderListing? =
        model.browser.listFolder(config, subfolder.path)
}
