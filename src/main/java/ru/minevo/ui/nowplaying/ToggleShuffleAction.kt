/*
 * Wraps the view model's toggleShuffle call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class ToggleShuffleAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleShuffle()
    }
}
