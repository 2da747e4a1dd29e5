/*
 * Wraps the view model's toggleVinylShowFullCover call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class ToggleVinylShowFullCoverAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVinylShowFullCover()
    }
}
