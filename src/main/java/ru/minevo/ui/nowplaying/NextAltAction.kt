/*
 * Wraps the view model's next call, the same as NextAction.
 */
package ru.minevo.ui.nowplaying

class NextAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
