package ru.minevo.data.source

import ru.minevo.core.model.Dsd32Override

/**
 * The stored form of the per-DAC DSD32 overrides: one "dacId=override" line per DAC, the override
 * in [Dsd32Override.toStorageString] form.
 */
internal object Dsd32OverridesCodec {

    /** Lines without '=' or with an empty DAC id are skipped; a repeated id keeps its last line. */
    fun decode(raw: String): Map<String, Dsd32Override> =
        raw.split('\n').mapNotNull { line ->
            val sep = line.indexOf('=')
            if (sep <= 0) null
            else line.substring(0, sep) to Dsd32Override.fromStorageString(line.substring(sep + 1))
        }.toMap()

    fun encode(overrides: Map<String, Dsd32Override>): String =
        overrides.entries.joinToString("\n") { (dacId, override) -> "$dacId=${override.toStorageString()}" }

    /** [current] with the override of [dacId] set to [override]; null means nothing stored yet. */
    fun saveOverride(current: String?, dacId: String, override: Dsd32Override): String =
        encode(decode(current.orEmpty()) + (dacId to override))

    /** [current] without the override of [dacId]; the other DACs keep theirs. */
    fun clearOverride(current: String?, dacId: String): String =
        encode(decode(current.orEmpty()) - dacId)

    /**
     * The overrides that the legacy global flag and profile list stand for: the DAC in use
     * ([dacId]) gets DSD32 as the flag said, and each DAC id of the legacy profiles gets DSD32 on.
     */
    fun encodeLegacy(legacyEnabled: Boolean, legacyProfiles: Set<String>, dacId: String): String =
        encode(legacyProfiles.associateWith { Dsd32Override() } + (dacId to Dsd32Override(dsd32 = legacyEnabled)))
}
