/*
 * Reads tag information for one audio entry by passing the source config and the entry's path to
 * the metadata provider.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.TrackMetadataProvider

internal suspend fun MusicFolderContentsViewModel.readTrackTags(
        config: MusicSourceConfig,
        audio: AudioEntry,
    ): TrackMetadataProvider.TagInfo = metadataProvider.readTags(config, audio.path)
