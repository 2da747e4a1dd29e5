/*
 * Holds the playback fields the player panel shows, all empty by default.
 */
package ru.minevo.ui.navigation

import ru.minevo.core.model.Track

internal data class PlayerPanelSnapshot(
    val isPlaying: Boolean = false,
    val currentTrack: Track? = null,
    val icyTitle: String? = null,
    val userMessage: String? = null,
)
