package ru.minevo.core.repository

import android.net.Uri
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track

/** Converts a source [AudioEntry] into a metadata-less [Track]. */
fun AudioEntry.toTrack(cfg: MusicSourceConfig) = Track(
    id = path,
    title = name,
    artist = "—",
    album = "—",
    durationMs = 0,
    contentUri = Uri.parse(path),
    albumArtUri = null,
    format = format,
    sourceId = cfg.id,
    sourceType = cfg.kind,
    remotePath = path,
    container = extension,
)
