/*
 * For each emitted sort mode, re-sorts both the library track list and the folder track list with
 * the model's sortTracks. It records the mode in the same atomic state update.
 */
package ru.minevo.ui.library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.LibrarySortMode

/** Обработчик изменения режима сортировки: пересортировывает списки треков. */
internal class SortModeCollector(private val model: LibraryViewModel) : FlowCollector<LibrarySortMode> {
    override suspend fun emit(value: LibrarySortMode) {
        model.base.update {
            it.copy(
                tracks = model.sortTracks(it.tracks, value),
                folderTracks = model.sortTracks(it.folderTracks, value),
                sortMode = value,
            )
        }
    }
}
