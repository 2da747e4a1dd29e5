/*
 * Copies each emitted boolean into the model's base state as folderAutoplay and leaves the other
 * fields unchanged.
 */
package ru.minevo.ui.library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Обработчик изменения флага enabled. */
internal class EnabledCollector(private val model: LibraryViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.base.update { it.copy(folderAutoplay = value) }
    }
}
