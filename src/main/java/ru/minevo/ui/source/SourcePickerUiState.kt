package ru.minevo.ui.source

import ru.minevo.core.model.MusicSourceKind

/**
 * UI-state экрана «Выбор источника».
 *
 * В state кладём уже собранные данные:
 *  - [savedSources] — список сохранённых источников; если пуст, [hasSaved] == false.
 *  - [lastSource] — карточка «Последний источник», если она есть.
 *  - [sourceTypes] — фиксированный набор типов источников в порядке показа.
 */
data class SourcePickerUiState(
    /** Список сохранённых источников. */
    val savedSources: List<SavedSourceItem> = emptyList(),
    /** Карточка «Последний источник». */
    val lastSource: LastSourceCard? = null,
    /** Типы источников в порядке показа. */
    val sourceTypes: List<SourceTypeItem> = SOURCE_TYPE_ORDER,
    /** Тип, для которого нужно показать «Coming Soon». */
    val showComingSoonFor: MusicSourceKind? = null,
    /** Состояние формы подключения SMB-источника. */
    val smbForm: SmbFormState = SmbFormState(),
    /** Сообщение, которое нужно показать пользователю. */
    val message: String? = null,
) {
    /**
     * Computed from savedSources on every read rather than stored, so it can never disagree with
     * the list. An empty list gives false, and copy() with new sources updates it without extra
     * work.
     */
    val hasSaved: Boolean get() = savedSources.isNotEmpty()
}
