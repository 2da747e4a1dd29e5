package ru.minevo.ui.filebrowser

import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderEntry

/**
 * A row shown in the browser: a sub-directory to descend into, an audio file, or a track
 * taken from a CUE sheet.
 */
sealed interface BrowserEntry {
    /**
     * The kind prefix keeps ids distinct across kinds, so a folder and a file with the same path
     * never share an id.
     */
    val id: String

    data class Folder(val entry: FolderEntry) : BrowserEntry {
        override val id: String get() = "dir:${entry.path}"
    }

    data class File(val audio: AudioEntry) : BrowserEntry {
        override val id: String get() = "file:${audio.path}"
    }

    data class CueFile(val track: Track) : BrowserEntry {
        override val id: String get() = "cue:${track.id}"
    }
}
