/*
 * Keeps the navigation route patterns and the builders that fill their placeholders. Each builder
 * returns a string matching the pattern above it, with arguments in the braces. The music folder,
 * disc and folder builders escape their values. The other builders insert values unchanged.
 */
package ru.minevo.ui.navigation

import android.net.Uri
import java.net.URLEncoder

/** Navigation routes. */
object Routes {
    const val HOME = "home"
    const val LIBRARY = "library"
    const val FAVORITES = "favorites"
    const val FAVORITES_CATEGORY = "favorites/category/{category}"
    const val FAVORITES_FOLDER = "favorites/folder/{folderId}/{folderName}"
    const val FAVORITES_MUSIC_FOLDER =
        "favorites/music_folder/{name}/{sourceId}/{sourceKind}/{path}"
    const val FAVORITES_DISC = "favorites/disc/{discId}"
    const val RADIO = "radio"

    const val FILE_BROWSER = "file_browser"
    const val SOURCE_PICKER = "file_browser/picker"
    const val SOURCE_BROWSE = "file_browser/browse/{sourceId}"

    const val DLNA = "dlna"
    const val DLNA_BROWSE = "dlna/browse/{udn}"

    /** USB DAC device selection screen. */
    const val USB_DAC_PICKER = "usb_dac_picker"

    const val EQUALIZER = "equalizer"
    const val MIXER = "mixer"
    const val WIFI = "wifi"
    const val SETTINGS = "settings"

    /**
     * The category is inserted unchanged, so it must fit in one path segment.
     */
    fun favoritesCategory(category: String) = "favorites/category/$category"

    /**
     * URLEncoder uses form encoding, so "My Mix" becomes "favorites/folder/7/My+Mix" for folderId
     * "7".
     */
    fun favoritesFolder(folderId: String, folderName: String): String =
        "favorites/folder/$folderId/${URLEncoder.encode(folderName, "UTF-8")}"

    fun favoritesMusicFolder(
        name: String,
        sourceId: String?,
        sourceKind: String?,
        path: String,
    ): String {
        // Uri.encode also escapes "/", so a path like "x/y" stays one segment as "x%2Fy".
        val n = Uri.encode(name)
        // A null sourceId or sourceKind gives an empty segment. For example, ("a b", null, null,
        // "x/y") gives "favorites/music_folder/a%20b///x%2Fy".
        val sid = Uri.encode(sourceId.orEmpty())
        val sk = Uri.encode(sourceKind.orEmpty())
        val p = Uri.encode(path)
        return "favorites/music_folder/$n/$sid/$sk/$p"
    }

    fun favoritesDisc(discId: String): String = "favorites/disc/${Uri.encode(discId)}"

    /**
     * Both builders insert the id unchanged into the last segment.
     */
    fun dlnaBrowse(udn: String) = "dlna/browse/$udn"
    fun sourceBrowse(sourceId: String) = "file_browser/browse/$sourceId"
}
