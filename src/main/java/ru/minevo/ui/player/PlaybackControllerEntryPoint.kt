/*
 * Lets code that Hilt cannot inject directly fetch the PlaybackController bound in Hilt's
 * SingletonComponent through EntryPoints.
 */
package ru.minevo.ui.player

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface PlaybackControllerEntryPoint {
    fun playbackController(): PlaybackController
}
