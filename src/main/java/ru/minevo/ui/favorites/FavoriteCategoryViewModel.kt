package ru.minevo.ui.favorites

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch

import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.ui.player.PlaybackController

/**
 * ViewModel для воспроизведения музыки из избранного.
 */
@HiltViewModel
class FavoriteCategoryViewModel @Inject constructor(
    private val sourceRepository: MusicSourceRepository,
    private val browser: MusicSourceBrowser,
    private val cueIntegrator: CueIntegrator,
    private val playback: PlaybackController
) : ViewModel() {

    fun playMusicFolder(folder: FavoriteMusicFolder) {
        viewModelScope.launch {
            // Every early exit logs and returns from the coroutine without touching playback.
            val sourceId = folder.sourceId ?: run {
                Log.e("FavCatVM", "playMusicFolder: sourceId is null")
                return@launch
            }
            val config = sourceRepository.getById(sourceId) ?: run {
                Log.e("FavCatVM", "playMusicFolder: config not found for $sourceId")
                return@launch
            }
            val sourceKind = parseSourceKind(folder.sourceKind)

            val listing = browser.listFolder(config, folder.path)

            // A null listing aborts playback, while an empty listing falls through to an empty
            // track list and the warning below.
            if (listing == null) {
                Log.e("FavCatVM", "playMusicFolder: listing is null")
                return@launch
            }

            // Если в папке есть CUE-файлы — обрабатываем их через CueIntegrator
            val tracks = if (listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }) {
                Log.d("FavCatVM", "playMusicFolder: processing CUE files")
                // Once the listing holds even one .cue file, the whole track list comes from the
                // integrator's virtual tracks, and the UNKNOWN-format filter in the other branch
                // is not applied.
                val result = cueIntegrator.processCueFiles(config, listing.files)
                result.virtualTracks
            } else {
                // Иначе простое воспроизведение без интеграции CUE (но только аудио-файлы)
                listing.files
                    .filter { it.format != AudioFormat.UNKNOWN }
                    .map { audio ->
                        Track(
                            audio.path,
                            audio.name,
                            "—",
                            "—",
                            0L,
                            Uri.parse(audio.path),
                            null,
                            audio.format,
                            sourceKind,
                            sourceId,
                            audio.path
                        )
                    }
            }

            Log.d("FavCatVM", "playMusicFolder: ${tracks.size} tracks, playing...")
            // playFromList is only called with a non-empty list and always starts at the first
            // track.
            if (tracks.isNotEmpty()) {
                playback.playFromList(tracks, 0)
            } else {
                Log.w("FavCatVM", "playMusicFolder: no tracks in folder")
            }
        }
    }
}
