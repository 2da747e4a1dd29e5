package ru.minevo.data.source

/** When the legacy DSD32 settings become a per-DAC override. */
internal object Dsd32OverrideMigration {

    /**
     * Only an enabled legacy flag is carried over, and only to a known DAC: without a DAC id there
     * is nothing to key the override by.
     */
    fun shouldMigrate(legacyEnabled: Boolean, currentDacId: String?): Boolean =
        legacyEnabled && currentDacId != null
}
