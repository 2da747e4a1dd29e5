/*
 * Declares six fixed palettes and collects them in allColorSchemes. Each palette is built by
 * passing AppColorScheme a string key, a string resource for its display name and fourteen colors,
 * in a fixed positional order. Because every argument is positional, a color's role comes only
 * from its slot, so a new palette must keep the same order as these. Colors are 32-bit ARGB
 * literals whose top byte is alpha.
 */
package ru.minevo.ui.theme

import androidx.compose.ui.graphics.Color
import ru.minevo.ui.R

/**
 * The fifth and seventh colors have alpha 0x26, which is 38/255 or about 15% opacity, so they
 * blend over what lies beneath them. The other twelve colors are fully opaque.
 */
val WarmVinylScheme = AppColorScheme(
    "warm_vinyl",
    R.string.theme_warm_vinyl,
    Color(0xFF0F172A),
    Color(0xFF1E293B),
    Color(0xFF334155),
    Color(0xFFFAB739),
    Color(0x26F59E0B),
    Color(0xFF8B5CF6),
    Color(0x268B5CF6),
    Color(0xFFFB923C),
    Color(0xFFFCFAFA),
    Color(0xFFF1F5F9),
    Color(0xFF94A3B8),
    Color(0xFF334155),
    Color(0xFF475569),
    Color(0xFF64748B)
)

/**
 * Here the translucent slots use alpha 0x33, which is 51/255 or 20% opacity, a little stronger
 * than the 0x26 of the warm vinyl palette.
 */
val MidnightEmeraldScheme = AppColorScheme(
    "midnight_emerald",
    R.string.theme_midnight_emerald,
    Color(0xFF0F1F3A),
    Color(0xFF1A2A42),
    Color(0xFF243852),
    Color(0xFF10E0A0),
    Color(0x3310E0A0),
    Color(0xFF08C8E8),
    Color(0x3308C8E8),
    Color(0xFF3CE8A8),
    Color(0xFFFFFFFF),
    Color(0xFFF0FDF8),
    Color(0xFFA8B8C8),
    Color(0xFF2E4262),
    Color(0xFF5A6F8A),
    Color(0xFF7A8FA8)
)

val CosmicPurpleScheme = AppColorScheme(
    "cosmic_purple",
    R.string.theme_cosmic_purple,
    Color(0xFF1A1533),
    Color(0xFF251F42),
    Color(0xFF352D5C),
    Color(0xFFB794F6),
    Color(0x33B794F6),
    Color(0xFFF687C3),
    Color(0x33F687C3),
    Color(0xFFD6BCFA),
    Color(0xFFFFFFFF),
    Color(0xFFF8F6FF),
    Color(0xFFB8B3D4),
    Color(0xFF3D3566),
    Color(0xFF6B63A0),
    Color(0xFF8B84B8)
)

val RoseGoldScheme = AppColorScheme(
    "rose_gold",
    R.string.theme_rose_gold,
    Color(0xFF1C1118),
    Color(0xFF2A1D24),
    Color(0xFF3D2C35),
    Color(0xFFEE6323),
    Color(0x26F43F5E),
    Color(0xFFEC4899),
    Color(0x26EC4899),
    Color(0xFFFB7185),
    Color(0xFFFFFFFF),
    Color(0xFFFDF2F8),
    Color(0xFFBEA8B4),
    Color(0xFF3D2C35),
    Color(0xFF5C4855),
    Color(0xFF8C7484)
)

val BlackGoldScheme = AppColorScheme(
    "black_gold",
    R.string.theme_black_gold,
    Color(0xFF0A0A08),
    Color(0xFF2A2928),
    Color(0xFF2C2A27),
    Color(0xFFAD8A33),
    Color(0x33D4AF37),
    Color(0xFFAD8A33),
    Color(0x33C9A227),
    Color(0xFFE8C547),
    Color(0xFFF5F0E6),
    Color(0xFFEDE8DC),
    Color(0xFFA89E88),
    Color(0xFF3D3528),
    Color(0xFF5C5240),
    Color(0xFF7A7060)
)

val PureBlackScheme = AppColorScheme(
    "pure_black",
    R.string.theme_pure_black,
    Color(0xFF000000),
    Color(0xFF0A0A0A),
    Color(0xFF141414),
    Color(0xFFFFFFFF),
    Color(0x33FFFFFF),
    Color(0xFFE8E8E8),
    Color(0x33E8E8E8),
    Color(0xFFBDBDBD),
    Color(0xFFFFFFFF),
    Color(0xFFF5F5F5),
    Color(0xFF9E9E9E),
    Color(0xFF2A2A2A),
    Color(0xFF4A4A4A),
    Color(0xFF757575)
)

/**
 * Holds all six palettes in declaration order. A palette defined above but left out of this list
 * cannot be reached through it.
 */
val allColorSchemes = listOf(
    WarmVinylScheme,
    MidnightEmeraldScheme,
    CosmicPurpleScheme,
    RoseGoldScheme,
    BlackGoldScheme,
    PureBlackScheme
)
