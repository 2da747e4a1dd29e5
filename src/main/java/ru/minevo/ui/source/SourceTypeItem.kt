package ru.minevo.ui.source

import ru.minevo.core.model.MusicSourceKind

/**
 * Карточка типа источника.
 */
data class SourceTypeItem(
    val kind: MusicSourceKind,
)
