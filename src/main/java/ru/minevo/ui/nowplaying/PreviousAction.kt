/*
 * Wraps the view model's previous call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class PreviousAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
