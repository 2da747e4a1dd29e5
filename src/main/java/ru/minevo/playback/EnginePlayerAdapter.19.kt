package ru.minevo.playback

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.SavedPlaybackSession
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.data.source.SourcePaths
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    private val playbackSession: PlaybackSessionRepository
) : PlaybackController {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var folderChainActive: Boolean = false
    private var isRestoringSession: Boolean = false
    @Volatile
    private var loadGeneration: Int = 0
    private var sessionSaveJob: Job? = null
    private val _state = MutableStateFlow(PlaybackState())
    private var queue: List<Track> = emptyList()
    private var originalQueue: List<Track> = emptyList()
    private var index: Int = -1

    // Appends the tracks of the next non-empty sibling folder to the queue and starts playing them.
    private suspend fun tryContinueToNextFolder(gen: Int): Boolean {
        val current = queue.getOrNull(index) ?: return false
        val path = current.sourcePath ?: return false
        val sourceId = current.sourceId ?: return false
        val source = sourceRepository.getById(sourceId) as? MusicSourceConfig.Saf ?: return false
        val currentFolder = SourcePaths.parentOf(path, source) ?: return false
        val parentPath = SourcePaths.parentOf(currentFolder, source) ?: return false
        val parentListing = sourceBrowser.listFolder(source, parentPath) ?: return false
        val folders = parentListing.folders ?: return false
        // indexOfFirst gives -1 when the current folder is not among the siblings, so the scan
        // then starts at the first sibling.
        val startIdx = folders.indexOfFirst { it.path == currentFolder } + 1
        if (startIdx >= folders.size) return false

        var tracks: List<Track> = emptyList()
        for (i in startIdx until folders.size) {
            val listing = sourceBrowser.listFolder(source, folders[i].path) ?: continue
            val built = folderQueueBuilder.build(source, listing)
            if (built.isNotEmpty()) { tracks = built; break }
        }
        if (tracks.isEmpty()) return false
        // A newer load began while sibling folders were being listed, so the queue is left alone;
        // true still tells the caller the end of the queue was handled.
        if (gen != loadGeneration) return true

        // Append to both lists so turning shuffle off keeps the new folder's tracks.
        originalQueue = originalQueue + tracks
        queue = queue + tracks
        // Index of the first appended track. Example: 5 queued plus 3 new gives size 8, so
        // playback starts at 5.
        val startAt = queue.size - tracks.size
        index = startAt
        _state.update { it.copy(queue = queue, index = index) }
        loadCurrentAndPlay()
        return true
    }

    private fun nextIndex(forward: Boolean): Int {
        if (queue.isEmpty()) return -1
        val candidate = if (forward) index + 1 else index - 1
        if (candidate in queue.indices) return candidate
        return when (_state.value.repeatMode) {
            // Only repeat-all wraps around; -1 means there is no next track.
            RepeatMode.ALL -> if (forward) 0 else queue.lastIndex
            else -> -1
        }
    }

    private fun indexInOriginalQueue(): Int {
        val current = queue.getOrNull(index) ?: return index.coerceAtLeast(0)
        val originalIndex = originalQueue.indexOfFirst { matchesTrack(it, current) }
        // When the current track is not in the original queue, fall back to the clamped index;
        // coerceAtLeast(0) keeps the range valid for an empty list, where coerceIn would throw.
        return if (originalIndex >= 0) originalIndex else index.coerceIn(0, originalQueue.lastIndex.coerceAtLeast(0))
    }

    // Keeps the current track first and shuffles the rest behind it.
    private fun buildShuffledQueue(tracks: List<Track>, currentIndex: Int): Pair<List<Track>, Int> {
        if (tracks.size <= 1) {
            // lastIndex is -1 for an empty list, so the upper bound is raised to 0 to keep
            // coerceIn from throwing.
            return tracks to currentIndex.coerceIn(0, tracks.lastIndex.coerceAtLeast(0))
        }
        val safeIndex = currentIndex.coerceIn(0, tracks.lastIndex)
        val current = tracks[safeIndex]
        val rest = tracks.filterIndexed { idx, _ -> idx != safeIndex }.shuffled()
        // The current track is moved to the front, so the new index is always 0. Example: 4 tracks
        // at index 2 give [t2, then t0, t1 and t3 shuffled] and index 0.
        return listOf(current) + rest to 0
    }

    private fun matchesTrack(track: Track, other: Track): Boolean =
        track.id == other.id && track.sourcePath == other.sourcePath

    private fun isRadio(track: Track): Boolean = track.sourceKind == MusicSourceKind.RADIO

    private fun scheduleSaveSession() {
        if (isRestoringSession) return
        // Rapid changes restart the 750 ms delay, so only the last one is saved.
        sessionSaveJob?.cancel()
        sessionSaveJob = scope.launch(Dispatchers.IO) {
            delay(750)
            savePlaybackSessionNow()
        }
    }

    private suspend fun savePlaybackSessionNow() {
        val snapshot = _state.value
        val current = snapshot.currentTrack
        // With nothing playable, the stored session is cleared instead of saved.
        if (current == null || index < 0 || queue.isEmpty()) {
            playbackSession.clear()
            return
        }
        playbackSession.save(
            SavedPlaybackSession(
                originalQueue = originalQueue.ifEmpty { queue },
                queue = queue,
                index = index,
                positionMs = snapshot.positionMs,
                shuffleEnabled = snapshot.shuffleEnabled,
                repeatMode = snapshot.repeatMode,
                folderChainActive = folderChainActive
            )
        )
    }
}
