/*
 * Reports the total cache size in bytes and clears every cached item.
 */
package ru.minevo.core.repository

interface CacheManager {
    suspend fun getCacheSizeBytes(): Long
    suspend fun clearAll()
}
