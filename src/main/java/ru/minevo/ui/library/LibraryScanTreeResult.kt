/*
 * Walks a SAF tree, drops hidden paths, builds folder data, stores it and the listings on the view
 * model, and returns all of it as a ScanResult.
 */
package ru.minevo.ui.library

import android.util.Log

import ru.minevo.core.model.MusicSourceConfig

internal suspend fun LibraryViewModel.scanTreeResult(
    config: MusicSourceConfig.Saf,
    hidden: Set<String>,
): LibraryViewModel.ScanResult {
    val walk = walkTree(config)
    val files = walk.files.filter { it.path !in hidden }
    Log.d("LibraryVM", "scanTree: found ${files.size} audio files")
    // CUE integration is skipped, leaving null, unless some file ends in .cue in any letter case.
    val cueResult = if (files.any { it.path.endsWith(".cue", ignoreCase = true) }) {
        cueIntegrator.processCueFiles(config, files)
    } else null
    val folders = buildFolderData(config, walk, cueResult, hidden)
    folderData = folders
    finalizeFolders(folders)
    folderListings = walk.listings
    return LibraryViewModel.ScanResult(walk, files, folders, cueResult)
}
