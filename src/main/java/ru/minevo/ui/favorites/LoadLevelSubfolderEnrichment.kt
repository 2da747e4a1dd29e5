package ru.minevo.ui.favorites

/**
 * Enrich each subfolder card with trackCount and artworkUri asynchronously.
 */
internal class LoadLevelSubfolderEnrichment(
    private val model: MusicFolderContentsViewModel,
    private val loaded: LoadedFolder,
) {
    /**
     * Delegates all loaded subfolders unfiltered; this class adds no other logic.
     */
    suspend fun run() {
        model.enrichSubfolders(loaded.subfolders)
    }
}
