package ru.minevo.core.repository

/**
 * SACD metadata reading.
 */
interface SacdMetadataProvider {
    /**
     * Reads metadata from the file at [path].
     */
    suspend fun readSacdMetadata(path: String): SacdMetadataResult?

    /**
     * Reads metadata from an SACD file via byte ranges. Default returns null.
     */
    suspend fun readSacdMetadataRange(reader: RangeReader, totalSize: Long): SacdMetadataResult? = null
}
