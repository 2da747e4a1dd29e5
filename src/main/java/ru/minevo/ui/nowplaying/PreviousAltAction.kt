/*
 * Wraps the view model's previous call, the same as PreviousAction.
 */
package ru.minevo.ui.nowplaying

class PreviousAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
