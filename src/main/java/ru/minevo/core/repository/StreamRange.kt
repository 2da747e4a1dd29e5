package ru.minevo.core.repository

/**
 * A byte range of a file opened by [MusicSourceBrowser.openRange]: [streamHolder] is the
 * InputStream of exactly [length] bytes, closed by the caller.
 */
data class StreamRange(val streamHolder: Any, val length: Long)
