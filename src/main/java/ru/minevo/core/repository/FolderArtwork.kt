package ru.minevo.core.repository

/**
 * Соглашение об обложке папки: файлы вида base.ext, где base и ext
 * берутся из списков bases и extensions.
 */
object FolderArtwork {
    /**
     * List order sets the priority, so "cover" ranks above "thumb".
     */
    val bases = listOf("cover", "folder", "front", "albumart", "thumb")
    val extensions = listOf("jpg", "jpeg", "png")

    /**
     * Полный список candidate filenames: все комбинации base × extension
     * с base в нижнем регистре и с заглавной первой буквой ("cover.jpg", "Cover.jpg").
     */
    val candidateFileNames: List<String> = buildList {
        for (base in bases) {
            for (ext in extensions) {
                add("$base.$ext")
                // Only the first letter is capitalised, so 5 bases × 3 extensions × 2 spellings
                // give 30 names, and "AlbumArt.jpg" is not among them.
                add("${base.replaceFirstChar(Char::uppercaseChar)}.$ext")
            }
        }
    }

    /**
     * Проверяет, что filename "base.ext" принадлежит соглашению.
     * Регистронезависимо и по base, и по ext.
     */
    fun matches(fileName: String): Boolean {
        // A name with no dot gives an empty base and extension, which never match.
        val base = fileName.substringBeforeLast('.', "").lowercase()
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return base in bases && ext in extensions
    }

    /**
     * Приоритет (меньше — лучше): сначала по порядку base в bases,
     * затем jpg/jpeg выше png.
     */
    fun priority(fileName: String): Int {
        val base = fileName.substringBeforeLast('.', "").lowercase()
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // An unknown base ranks after every known one: index 5.
        val basePriority = bases.indexOf(base).takeIf { it >= 0 } ?: bases.size
        val extPriority = when (ext) { "jpg", "jpeg" -> 0; "png" -> 1; else -> 2 }
        // The extension rank stays below 10, so the base always dominates; for example
        // "Folder.png" gives 1*10+1 = 11.
        return basePriority * 10 + extPriority
    }
}
