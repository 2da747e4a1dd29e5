package ru.minevo.ui.usb

/**
 * Action that calls [UsbDacPickerViewModel.selectInternalDacRoute] on its receiver.
 */
internal class SelectInternalDacRouteAction(
    private val receiver: UsbDacPickerViewModel,
) : () -> Unit {
    /**
     * Forwards every invocation to the same receiver; this action itself holds no state.
     */
    override fun invoke() = receiver.selectInternalDacRoute()
}
