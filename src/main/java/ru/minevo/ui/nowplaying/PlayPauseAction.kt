/*
 * Wraps the view model's playPause call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class PlayPauseAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
