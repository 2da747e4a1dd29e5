/*
 * Resolves artwork URIs for folder entries concurrently, running one async child per entry inside
 * coroutineScope, so invoke returns only after every child has finished. A URI that is found goes
 * into the shared results map under the entry id. Any entry that yields null instead raises its
 * count in attempts. The starting count comes from the view model's folderArtworkAttempts state,
 * not from the attempts map.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder

/** Фоновая загрузка обложек папок: каждая папка обрабатывается параллельно. */
internal class FolderArtworkLoader(
    private val folderEntries: List<FavoriteEntry>,
    private val viewModel: FavoritesViewModel,
    private val results: ConcurrentHashMap<String, Uri>,
    private val attempts: ConcurrentHashMap<String, Int>,
) : suspend () -> List<Unit> {

    override suspend fun invoke(): List<Unit> =
        coroutineScope {
            folderEntries.map { entry ->
                async {
                    // An entry with no recorded count starts at 0, so its first failure stores 1.
                    val attempt = viewModel.folderArtworkAttempts.value[entry.id] ?: 0
                    val uri = try {
                        val folder = viewModel.gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java)
                        val sourceId = folder?.sourceId
                        if (folder != null && sourceId != null) {
                            // Не дольше 25 с на одну папку.
                            withTimeout(25_000L) {
                                // DLNA folders resolve through the view model; other kinds need
                                // their source config looked up first.
                                if (folder.sourceKind == "DLNA") {
                                    viewModel.resolveDlnaFolderArtwork(folder)
                                } else {
                                    // If the source id has no config, the timeout block yields
                                    // null, which counts as a failed attempt.
                                    val sourceConfig = viewModel.sourceRepository.getById(sourceId)
                                        ?: return@withTimeout null
                                    viewModel.folderArtworkResolver.resolve(sourceConfig, folder.path)
                                }
                            }
                        } else {
                            null
                        }
                    } catch (_: TimeoutCancellationException) {
                        null
                    } catch (e: CancellationException) {
                        // A 25-second timeout is caught above as TimeoutCancellationException, so
                        // it only counts as a failure, while any other cancellation propagates.
                        throw e
                    } catch (_: Exception) {
                        // A JSON parse error or resolver error also counts as a failed attempt and
                        // does not cancel the sibling folders.
                        null
                    }
                    if (uri != null) {
                        results[entry.id] = uri
                    } else {
                        attempts[entry.id] = attempt + 1
                    }
                }
            }.awaitAll()
        }
}
