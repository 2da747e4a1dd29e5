/*
 * Collects DLNA discovery in the receiver scope, so enrichment jobs launched by the collector run
 * there, and the enriched-id set lasts for this one discovery run.
 */
package ru.minevo.data.casting

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.startDlnaDiscovery(repo: CastingRepositoryImpl) {
    /** ID уже обогащённых устройств: повторно их не обогащаем. */
    val enrichedIds = ConcurrentHashMap.newKeySet<String>()
    repo.dlnaDiscovery.discover().collect(
        DevicesCollector(
            repo = repo,
            enrichedIds = enrichedIds,
            scope = this,
        ),
    )
}
