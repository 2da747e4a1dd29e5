package ru.minevo.ui.components

/** Стили [AudioVisualizer]; касание переключает их по порядку. */
enum class VisualizerStyle { BARS, MIRROR, DOTS, WAVE_3D, TICKS, NEON_GLOW }
