/*
 * Wraps the view model's playPause call, the same as PlayPauseAction.
 */
package ru.minevo.ui.nowplaying

class PlayPauseAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
