package ru.minevo.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.palette.graphics.Palette
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.ui.R
import kotlin.math.roundToInt

/**
 * Максимум палитровых цветов, которые берём из изображения.
 */
private const val TARGET_COLOR_COUNT = 4

/**
 * Holds at most 16 covers; only non-empty ramps are stored, so a failed extraction is retried the
 * next time that key appears.
 */
private val paletteCache = LruCache<String, List<Int>>(16)

/**
 * Vertical background painter for a palette ramp.
 *
 * Receives a [List] of [Color] and fills the available space with a
 * [Brush.verticalGradient] built from the stops produced by [mirroredStops].
 */
private val paletteRampBackground: @Composable (ramp: List<Color>) -> Unit = { ramp ->
    val stops = remember(ramp) { mirroredStops(ramp) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(*stops.toTypedArray())),
    )
}

/**
 * Фон экрана, чей градиент строится из извлечённой через Palette
 * палитры обложки. Если обложки нет (или она ещё грузится) — мягкий grayscale.
 */
@Composable
fun PaletteBackground(
    artworkUri: String?,
    modifier: Modifier = Modifier,
) {
    // Null and an empty URI share one key, and both show the fallback without loading anything.
    val key = artworkUri.orEmpty()
    val context = androidx.compose.ui.platform.LocalContext.current
    var colors by remember { mutableStateOf<List<Color>?>(null) }

    LaunchedEffect(key) {
        // Clears the previous cover's colors so the fallback shows while the new cover loads or if
        // extraction fails.
        colors = null
        if (key.isEmpty()) return@LaunchedEffect
        val ramp = paletteCache[key] ?: extractPaletteColors(context, artworkUri)
        if (!ramp.isNullOrEmpty()) {
            paletteCache.put(key, ramp)
            colors = ramp.map { Color(it) }
        }
    }

    val target = colors ?: fallbackColors()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Crossfade(
            targetState = target,
            label = "paletteBackground",
        ) { stops ->
            paletteRampBackground(stops)
        }
    }
}

/** Грузит обложку, считает Palette и возвращает ARGB-цвета для градиента; при ошибке — null. */
private suspend fun extractPaletteColors(context: Context, artworkUri: String?): List<Int>? =
    withContext(Dispatchers.Default) {
        runCatching {
            // Palette reads pixels directly, so hardware bitmaps are disabled and ARGB_8888 is
            // requested; 96×96 keeps extraction cheap.
            val request = ImageRequest.Builder(context)
                .data(artworkUri ?: R.drawable.no_cover)
                .size(96, 96)
                .allowHardware(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build()

            // An empty list and a null from getOrNull are treated alike by the caller: nothing is
            // cached and the fallback stays.
            val drawable = Coil.imageLoader(context).execute(request).drawable ?: return@runCatching emptyList<Int>()
            val bitmap = rasterizeToBitmap(drawable, size = 96) ?: return@runCatching emptyList<Int>()
            val palette = Palette.Builder(bitmap).maximumColorCount(16).generate()
            selectGradientColors(palette)
        }.getOrNull()
    }

private fun fallbackColors(): List<Color> = listOf(
    Color(0xFF101010),
    Color(0xFF181818),
    Color(0xFF242424),
    Color(0xFF303030),
)

/**
 * Берём палитровые цвета по убыванию доминантности: первым — самый
 * частый [Palette.Swatch], дальше — максимально удалённый от уже выбранных
 * (с учётом доли и насыщенности). Отбрасываем слишком светлые (выше потолка
 * яркости), редкие (меньше 8% от самого частого) и почти-дубликаты.
 */
private fun selectGradientColors(palette: Palette): List<Int> {
    val swatches = palette.swatches
        .filter { it.population > 0 }
        .sortedByDescending { it.population }
    if (swatches.isEmpty()) return emptyList()

    val maxPop = swatches.first().population.toFloat()
    // Population-weighted mean; for example, populations 300 and 100 at luminance 0.2 and 0.6 give
    // 0.3, so the ceiling is 0.45.
    val avgLum = swatches.sumOf { it.population.toDouble() * luminanceOf(it.rgb) }
        .let { it / swatches.sumOf { s -> s.population } }.toFloat()
    // Потолок яркости задаётся относительно средней яркости обложки.
    val lumCeil = (avgLum + 0.15f).coerceIn(0f, 1f)

    val picked = mutableListOf<Int>()
    // The most frequent swatch is always taken, even above the ceiling; the final clamp darkens
    // it.
    picked += swatches.first().rgb
    // Greedy farthest-point choice: each round takes the swatch whose minimum squared RGB distance
    // to the picked colors, times population share, times (saturation + 0.5), is largest.
    while (picked.size < TARGET_COLOR_COUNT) {
        val next = swatches.mapNotNull { swatch ->
            val c = swatch.rgb
            if (luminanceOf(c) > lumCeil) return@mapNotNull null          // запредельно светлые
            if (swatch.population < maxPop * 0.08f) return@mapNotNull null // 8% отсекаем
            // 0.02 is a squared distance, about 0.14 in unit RGB; it also keeps coverage above
            // zero for every candidate.
            if (picked.any { colorDistanceSq(it, c) < 0.02f }) return@mapNotNull null // почти-дубли
            val coverage = picked.minOf { colorDistanceSq(it, c) }
            val priority = (swatch.population / maxPop) * coverage * (saturationOf(c) + 0.5f)
            c to priority
        }.maxByOrNull { it.second }?.first ?: break
        picked += next
    }

    // Fallback для монохромных обложек: добираем серединой между самым тёмным и самым светлым.
    while (picked.size < TARGET_COLOR_COUNT) {
        val low = picked.minByOrNull { luminanceOf(it) } ?: break
        val high = picked.maxByOrNull { luminanceOf(it) } ?: break
        val mid = mixColors(low, high, 0.5f)
        if (picked.any { colorDistanceSq(it, mid) < 0.02f }) break
        picked += mid
    }

    // Цвета светлее [lumCeil] ужимаются до него с сохранением оттенка, остальные остаются как есть.
    return picked.take(TARGET_COLOR_COUNT).map { clampLuminance(it, lumCeil) }
}

/** Ужимает только чрезмерно светлое до [ceil], сохраняя оттенок; остальное как есть. */
private fun clampLuminance(argb: Int, ceil: Float): Int {
    val lum = luminanceOf(argb)
    if (lum <= ceil || lum <= 0f) return argb
    // Luminance is linear in the channels, so scaling all three lands on the ceiling before
    // rounding; for example, lum 0.8 and ceil 0.5 give scale 0.625, turning channel 200 into 125.
    val scale = ceil / lum
    val r = (((argb shr 16) and 0xFF) * scale).roundToInt().coerceIn(0, 255)
    val g = (((argb shr 8) and 0xFF) * scale).roundToInt().coerceIn(0, 255)
    val b = ((argb and 0xFF) * scale).roundToInt().coerceIn(0, 255)
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}

private fun luminanceOf(argb: Int): Float {
    val r = ((argb shr 16) and 0xFF) / 255f
    val g = ((argb shr 8) and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    // BT.709 weights applied directly to the encoded sRGB channels, without linearization.
    return 0.2126f * r + 0.7152f * g + 0.0722f * b
}

private fun saturationOf(argb: Int): Float {
    val r = ((argb shr 16) and 0xFF) / 255f
    val g = ((argb shr 8) and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    val max = maxOf(r, g, b)
    if (max <= 0f) return 0f
    return (max - minOf(r, g, b)) / max
}

/**
 * Симметричный ряд цветовых стопов: рампа сортируется по яркости и плотно
 * семплируется от края (тёмный) к центру (светлый), затем отражается.
 * Пустая рампа даёт чёрный фон, одноцветная — сплошной цвет.
 */
internal fun mirroredStops(ramp: List<Color>): List<Pair<Float, Color>> {
    if (ramp.isEmpty()) {
        return listOf(0f to Color.Black, 1f to Color.Black)
    }
    // Darkest colors go to the edges and the lightest to the center.
    val sorted = ramp.sortedBy { colorLuminance(it) }
    if (sorted.size == 1) {
        return listOf(0f to sorted[0], 1f to sorted[0])
    }
    // Первая половина (от края к центру) плюс её зеркальное отражение.
    val samplesPerHalf = 24
    // 25 stops from 0 to 0.5, then 24 mirrored stops; the second loop starts one short so the
    // center at 0.5 isn't repeated.
    val stops = ArrayList<Pair<Float, Color>>(samplesPerHalf * 2 + 1)
    for (i in 0..samplesPerHalf) {
        val offset = i * 0.5f / samplesPerHalf
        stops += offset to rampColor(sorted, offset * 2f)
    }
    for (i in samplesPerHalf - 1 downTo 0) {
        val offset = i * 0.5f / samplesPerHalf
        stops += 1f - offset to rampColor(sorted, offset * 2f)
    }
    return stops
}

/** Семплирует отсортированную по яркости рампу в точке u∈[0,1]. */
private fun rampColor(sorted: List<Color>, u: Float): Color {
    val pos = u.coerceIn(0f, 1f) * (sorted.size - 1)
    // Capped at size − 2 so that u = 1 still interpolates; for example, with 4 colors, pos 3 gives
    // idx 2 and t 1, which is the last color.
    val idx = pos.toInt().coerceIn(0, sorted.size - 2)
    return lerp(sorted[idx], sorted[idx + 1], pos - idx)
}

private fun colorLuminance(c: Color): Float =
    c.red * 0.2126f + c.green * 0.7152f + c.blue * 0.0722f

/** Линейное смешение двух ARGB (альфа результата 0xFF) на [toFraction] в сторону [to]. */
private fun mixColors(from: Int, to: Int, toFraction: Float): Int {
    val f = toFraction.coerceIn(0f, 1f)
    val r = (((from shr 16) and 0xFF) * (1f - f) + ((to shr 16) and 0xFF) * f).roundToInt()
    val g = (((from shr 8) and 0xFF) * (1f - f) + ((to shr 8) and 0xFF) * f).roundToInt()
    val b = ((from and 0xFF) * (1f - f) + (to and 0xFF) * f).roundToInt()
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}

private fun colorDistanceSq(a: Int, b: Int): Float {
    val ar = ((a shr 16) and 0xFF) / 255f
    val ag = ((a shr 8) and 0xFF) / 255f
    val ab = (a and 0xFF) / 255f
    val br = ((b shr 16) and 0xFF) / 255f
    val bg = ((b shr 8) and 0xFF) / 255f
    val bb = (b and 0xFF) / 255f
    val dr = ar - br
    val dg = ag - bg
    val db = ab - bb
    return dr * dr + dg * dg + db * db
}

private fun rasterizeToBitmap(drawable: Drawable, size: Int): Bitmap? {
    // The decoded bitmap itself is returned when it is already 96×96.
    if (drawable is BitmapDrawable && drawable.bitmap != null) {
        val src = drawable.bitmap
        return if (src.width == size && src.height == size) {
            src
        } else {
            Bitmap.createScaledBitmap(src, size, size, true)
        }
    }
    // Other drawables are drawn into a new software bitmap stretched to the square.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, size, size)
    drawable.draw(canvas)
    return bitmap
}
