package ru.minevo.ui.source

import ru.minevo.core.model.MusicSourceKind

/**
 * This order is the on-screen order and the default for sourceTypes.
 */
internal val SOURCE_TYPE_ORDER: List<SourceTypeItem> =
    listOf(
        MusicSourceKind.SAF,
        MusicSourceKind.SMB,
        MusicSourceKind.DLNA,
        MusicSourceKind.RADIO,
    ).map { SourceTypeItem(it) }
