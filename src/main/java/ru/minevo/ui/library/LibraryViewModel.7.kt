package ru.minevo.ui.library

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser

class LibraryViewModel(
    private val browser: MusicSourceBrowser,
) : ViewModel() {

    // region Scan

    private class TreeWalk(
        val listings: Map<String?, FolderListing>,
        val drafts: List<FolderDraft>,
        val files: List<AudioEntry>,
    )

    /**
     * Walks the whole folder tree of a SAF source breadth-first, starting at the root
     * (null path), and collects every folder listing, a draft for every sub-folder and
     * all audio files found. Folders whose listing comes back null are logged and skipped.
     */
    private suspend fun walkTree(config: MusicSourceConfig.Saf): TreeWalk {
        val listings = HashMap<String?, FolderListing>()
        val folders = mutableListOf<FolderDraft>()
        val allFiles = mutableListOf<AudioEntry>()
        val queue = ArrayDeque<String?>()
        /**
         * Null stands for the root, and FIFO order keeps the walk breadth-first.
         */
        queue.add(null)

        while (queue.isNotEmpty()) {
            // Checked once per folder, so cancelling stops the walk before the next listFolder
            // call.
            coroutineContext.ensureActive()
            val relativePath = queue.removeFirst()
            val listing = browser.listFolder(config, relativePath)
            if (listing == null) {
                Log.w("LibraryVM", "listFolder returned null for path=$relativePath")
                // Its sub-folders are never queued, so that whole subtree is missing from the
                // result, though the draft added by its parent stays.
                continue
            }
            Log.d("LibraryVM", "listFolder path=$relativePath folders=${listing.folders.size} files=${listing.files.size}")
            listings[relativePath] = listing
            for (child in listing.folders) {
                // Children of the root get a null parent, matching the null key the root listing
                // is stored under.
                folders += FolderDraft(child.path, child.name, relativePath)
                queue.addLast(child.path)
            }
            allFiles += listing.files
        }
        return TreeWalk(listings, folders, allFiles)
    }

    // endregion
}
