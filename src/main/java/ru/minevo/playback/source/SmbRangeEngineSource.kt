package ru.minevo.playback.source

import android.util.Log
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.data.source.SmbRangeReader

/**
 * Воспроизведение через engine в режиме range-stream для SMB: движок читает данные по
 * позициям через [SmbRangeReader], который берёт сессию из [SmbConnectionPool].
 * [open] делает ридер активным сразу; [openForPreload] открывает ридер заранее,
 * [takeOver] делает его активным, [discard] закрывает непринятый.
 */
internal class SmbRangeEngineSource(
    private val engine: AudioEngine,
    private val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
    private val config: MusicSourceConfig.Smb,
) : TrackSource {

    /**
     * Reader handed to the engine; close() and takeOver() close it before replacing it.
     */
    private var active: SmbRangeReader? = null

    override suspend fun open(track: Track): Boolean {
        val rawPath = track.sourcePath ?: return false
        // DSD-in-ISO: sourcePath = `<iso>#NNNN` → strip к контейнеру (см. [stripIsoTrackMarker]);
        // иначе путь используется дословно.
        val path = stripIsoTrackMarker(rawPath, track.format)
        // Size is taken on the stripped path, so an ISO track reports the whole container; zero or
        // negative means failure.
        val totalSize = sourceBrowser.openSize(config, path)
        if (totalSize <= 0L) {
            Log.e(TAG, "openSize(SMB) failed: $rawPath size=$totalSize")
            return false
        }
        // Подсказка формата для движка: 2 — DSD, 1 — всё остальное.
        val formatHint = if (track.format == AudioFormat.DSD) 2 else 1
        // The reader is created only after the size check, so a failed size lookup never reaches
        // the pool.
        val reader = SmbRangeReader(smbPool, config, path)
        if (!reader.open()) {
            Log.e(TAG, "SMB pool acquire failed: ${config.host}/${config.share}")
            return false
        }
        val ok = engine.setSourceRangeStream(reader, totalSize, formatHint)
        Log.d(TAG, "setSourceRangeStream ok=$ok size=$totalSize")
        // On rejection nothing else holds the reader, so it is closed here; on success it becomes
        // active.
        if (ok) active = reader else reader.close()
        return ok
    }

    override fun close() {
        active?.close()
        active = null
    }

    /** Открывает SMB-трек заранее, не делая его активным (см. [takeOver] / [discard]).
     *  Возвращает null при ошибке. */
    suspend fun openForPreload(track: Track): PreloadHandle? {
        val rawPath = track.sourcePath ?: return null
        // DSD-in-ISO: strip к контейнеру, как в open().
        val path = stripIsoTrackMarker(rawPath, track.format)
        val totalSize = sourceBrowser.openSize(config, path)
        if (totalSize <= 0L) {
            Log.e(TAG, "openForPreload(SMB) openSize failed: $rawPath size=$totalSize")
            return null
        }
        val formatHint = if (track.format == AudioFormat.DSD) 2 else 1
        val reader = SmbRangeReader(smbPool, config, path)
        if (!reader.open()) {
            Log.e(TAG, "openForPreload(SMB) pool acquire failed: ${config.host}/${config.share}")
            return null
        }
        // The caller now owns the open reader and must pass the handle to takeOver or discard, or
        // it is never closed.
        return PreloadHandle(reader, totalSize, formatHint)
    }

    /** Закрывает прежний активный ридер и делает активным ридер из [handle]. */
    fun takeOver(handle: PreloadHandle) {
        // This does not call engine.setSourceRangeStream; handle.size and handle.formatHint are
        // left for the caller to pass.
        active?.close()
        active = handle.reader
    }

    /** Закрывает непринятый ридер из [openForPreload]. */
    fun discard(handle: PreloadHandle) {
        handle.reader.close()
    }

    /** Результат [openForPreload]: открытый reader, размер и подсказка формата. */
    class PreloadHandle(val reader: SmbRangeReader, val size: Long, val formatHint: Int)

    companion object {
        private const val TAG = "EnginePlayer"
    }
}
