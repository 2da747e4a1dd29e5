/*
 * Wraps toggleShuffle as a function, the same call as ToggleShuffleAction.
 */
package ru.minevo.ui.nowplaying

class ToggleShuffleAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleShuffle()
    }
}
