package ru.minevo.ui.usb

/**
 * Action that calls [UsbDacPickerViewModel.selectSystemRoute] on its receiver.
 */
internal class SelectSystemRouteAction(
    private val receiver: UsbDacPickerViewModel,
) : () -> Unit {
    /**
     * Each call forwards to the view model captured at construction, adding no state.
     */
    override fun invoke() = receiver.selectSystemRoute()
}
