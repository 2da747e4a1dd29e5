/*
 * Passes one listing request, for a SAF source and a folder path, to the model's browser and
 * returns its result unchanged.
 */
package ru.minevo.ui.library

import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.FolderListing

/** Загрузчик содержимого папки по пути. */
internal class FolderListingLoader(
    private val model: LibraryViewModel,
    private val config: MusicSourceConfig.Saf,
    private val path: String?,
) {
    suspend fun load(): FolderListing? = model.browser.listFolder(config, path)
}
