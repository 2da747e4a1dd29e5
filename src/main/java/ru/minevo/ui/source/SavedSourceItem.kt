/*
 * Holds one MusicSourceConfig as a list item, compared by config value.
 */
package ru.minevo.ui.source

import ru.minevo.core.model.MusicSourceConfig

data class SavedSourceItem(val config: MusicSourceConfig)
