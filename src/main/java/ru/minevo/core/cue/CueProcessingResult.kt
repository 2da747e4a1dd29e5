package ru.minevo.core.cue

import ru.minevo.core.model.Track

/**
 * Результат обработки CUE: виртуальные треки + набор скрытых физических путей.
 */
data class CueProcessingResult(
    val virtualTracks: List<Track> = emptyList(),
    val hiddenPhysicalPaths: Set<String> = emptySet(),
)
