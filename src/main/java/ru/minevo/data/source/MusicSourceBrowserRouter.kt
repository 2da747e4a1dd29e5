/*
 * Routes each music-source operation to the SAF or SMB browser by the runtime subtype of the
 * MusicSourceConfig passed in, and returns that browser's result unchanged. It holds no state, and
 * each call is a single delegation with no caching, retries or error handling added.
 */
package ru.minevo.data.source

import javax.inject.Inject
import javax.inject.Singleton
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.OpenedSource
import ru.minevo.core.repository.StreamRange

@Singleton
class MusicSourceBrowserRouter
@Inject
constructor(
        private val saf: SafSourceBrowser,
        private val smb: SmbSourceBrowser,
) : MusicSourceBrowser {
    // Each when is used as an expression without an else branch, so it compiles only while Saf and
    // Smb cover every config subtype; adding a subtype requires a new branch in all six methods.
    override suspend fun listFolder(config: MusicSourceConfig, path: String?): FolderListing? =
            when (config) {
                is MusicSourceConfig.Saf -> saf.listFolder(config, path)
                is MusicSourceConfig.Smb -> smb.listFolder(config, path)
            }

    override suspend fun openSource(config: MusicSourceConfig, path: String): OpenedSource? =
            when (config) {
                is MusicSourceConfig.Saf -> saf.openSource(config, path)
                is MusicSourceConfig.Smb -> smb.openSource(config, path)
            }

    // Offset and length are passed through untouched; any range checking is left to the chosen
    // browser.
    override suspend fun openRange(
            config: MusicSourceConfig,
            path: String,
            offset: Long,
            length: Long,
    ): StreamRange? =
            when (config) {
                is MusicSourceConfig.Saf -> saf.openRange(config, path, offset, length)
                is MusicSourceConfig.Smb -> smb.openRange(config, path, offset, length)
            }

    override suspend fun openSize(config: MusicSourceConfig, path: String): Long =
            when (config) {
                is MusicSourceConfig.Saf -> saf.openSize(config, path)
                is MusicSourceConfig.Smb -> smb.openSize(config, path)
            }

    override suspend fun readSmallFile(config: MusicSourceConfig, path: String): ByteArray? =
            when (config) {
                is MusicSourceConfig.Saf -> saf.readSmallFile(config, path)
                is MusicSourceConfig.Smb -> smb.readSmallFile(config, path)
            }

    override suspend fun findFolderArtwork(
            config: MusicSourceConfig,
            folderPath: String,
    ): Pair<String, ByteArray>? =
            when (config) {
                is MusicSourceConfig.Saf -> saf.findFolderArtwork(config, folderPath)
                is MusicSourceConfig.Smb -> smb.findFolderArtwork(config, folderPath)
            }
}
