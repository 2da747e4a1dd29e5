package ru.minevo.core.repository

import kotlinx.coroutines.flow.StateFlow
import ru.minevo.core.model.UsbDac

/** The USB DACs attached to the device, the user's choice among them and their permissions. */
interface UsbDacRepository {
    val availableDacs: StateFlow<List<UsbDac>>
    val selectedDac: StateFlow<UsbDac?>
    val currentDac: StateFlow<UsbDac?>

    /** USB permission by DAC id. */
    val permissionState: StateFlow<Map<String, Boolean>>

    suspend fun selectDevice(dac: UsbDac)
    suspend fun clearSelection()
    fun hasPermission(dac: UsbDac): Boolean
    suspend fun requestPermission(dac: UsbDac)
}
