package ru.minevo.ui.favorites

import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry

/**
 * One row inside a music folder's contents.
 *
 * For audio files this wraps the original [AudioEntry] together with its [Track].
 * For CUE virtual tracks only [Track] is available.
 */
sealed interface MusicFolderTrackRow {
    val track: Track
    /**
     * Every variant returns track.id, so rows are keyed by track rather than by the underlying
     * file.
     */
    val id: String

    data class File(val audio: AudioEntry, override val track: Track) : MusicFolderTrackRow {
        override val id: String get() = track.id
    }

    data class Cue(override val track: Track) : MusicFolderTrackRow {
        override val id: String get() = track.id
    }
}
