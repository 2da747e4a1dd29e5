/*
 * Reads tag info for one favorite track from its source config through the view model's metadata
 * provider, as a suspend function object.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.TrackMetadataProvider

internal class TrackTagsReader(
    private val viewModel: FavoritesViewModel,
    private val config: MusicSourceConfig,
    private val track: FavoriteTrack,
) : suspend () -> TrackMetadataProvider.TagInfo {

    override suspend fun invoke(): TrackMetadataProvider.TagInfo {
        // Uses sourcePath when it is set and otherwise falls back to path.
        val sourcePath = track.sourcePath ?: track.path
        return viewModel.metadataProvider.readTags(config, sourcePath)
    }
}
