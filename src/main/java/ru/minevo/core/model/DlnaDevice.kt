/*
 * Identifies a DLNA device by udn, with a nullable content directory control URL beside a presence
 * flag.
 */
package ru.minevo.core.model

data class DlnaDevice(
    val udn: String,
    val friendlyName: String,
    val modelDescription: String?,
    val locationUrl: String,
    val contentDirectoryControlUrl: String?,
    val hasContentDirectory: Boolean
)
