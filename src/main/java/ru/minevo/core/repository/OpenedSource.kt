package ru.minevo.core.repository

/**
 * An opened media file in one of two forms.
 * - [Local]: a file descriptor holder.
 * - [Stream]: an InputStream holder.
 *
 * Use [MusicSourceBrowser.openRange] instead of [MusicSourceBrowser.openSource] when you need
 * random access.
 */
sealed class OpenedSource {
    /**
     * Holders are typed Any, so callers cast them to Closeable or InputStream before closing or
     * reading.
     */
    abstract val size: Long

    /** Holder for a file descriptor. */
    data class Local(val fdHolder: Any, override val size: Long) : OpenedSource()

    /** Holder for an InputStream. */
    data class Stream(val streamHolder: Any, override val size: Long) : OpenedSource()
}
