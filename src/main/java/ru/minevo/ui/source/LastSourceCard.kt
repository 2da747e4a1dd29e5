/*
 * Wraps one MusicSourceConfig in a data class with value-based equality.
 */
package ru.minevo.ui.source

import ru.minevo.core.model.MusicSourceConfig

data class LastSourceCard(val config: MusicSourceConfig)
