package ru.minevo.ui

/**
 * Formats a duration in milliseconds as "m:ss" or "h:mm:ss".
 *
 * Examples:
 *  - `212_456L` → "3:32"
 *  - `8_224_567L` → "2:17:04"
 *  - `3_662_000L` → "1:01:02"
 *  - `0L` (unknown / unset) → "0:00"
 */
fun formatDuration(ms: Long): String {
    // Negative values also give "0:00".
    if (ms <= 0) return "0:00"
    // Integer division drops the remainder: 212_456 ms gives 212 s, which is 3 min 32 s.
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Ручной padding вместо String.format(...).
    // StringBuilder с начальной ёмкостью под "h:mm:ss" (8 символов).
    val sb = StringBuilder(8)
    // Hours appear only when nonzero; minutes are padded only after hours.
    if (hours > 0) {
        sb.append(hours)
        sb.append(':')
        appendTwoDigits(sb, minutes)
        sb.append(':')
    } else {
        sb.append(minutes)
        sb.append(':')
    }
    appendTwoDigits(sb, seconds)
    return sb.toString()
}

/**
 * Appends [value] zero-padded to two digits.
 */
private fun appendTwoDigits(sb: StringBuilder, value: Long) {
    if (value < 10) sb.append('0')
    sb.append(value)
}
