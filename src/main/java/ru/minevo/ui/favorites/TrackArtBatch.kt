/*
 * Starts one art load per audio entry concurrently, suspending until all finish.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry

/**
 * The returned list holds one Unit per entry, so any loaded art must be read from results.
 */
internal suspend fun CoroutineScope.awaitTrackArtBatch(
    batch: List<AudioEntry>,
    viewModel: MusicFolderContentsViewModel,
    config: MusicSourceConfig,
    results: MutableMap<String, Uri>,
): List<Unit> =
    batch.map { audio ->
        async { viewModel.loadTrackArt(audio, config, results) }
    }.awaitAll()
