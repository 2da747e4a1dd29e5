/*
 * Plays a favorite entry by decoding its stored JSON into the model type its category names, then
 * handing the result to the matching view-model play method. Each of the four playable categories
 * has its own try block, so a failure is logged as a warning and the click does nothing. Any other
 * category falls through to the empty else branch.
 */
package ru.minevo.ui.favorites

import android.util.Log
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.RadioStation

internal class PlayEntryAction(
    private val item: RecentFavoriteItem,
    private val viewModel: FavoriteFolderViewModel
) : () -> Unit {
  override fun invoke() {
    // The shared Gson instance is read once, and whichever branch runs uses it.
    val gson = favoriteGson

    when (item.entry.category) {
      FavoriteCategory.DISC -> {
        try {
          // The try block also covers playDisc, so an exception thrown during playback is logged
          // the same way as a parse failure.
          val disc = gson.fromJson(item.entry.dataJson, FavoriteDisc::class.java)
          viewModel.playDisc(disc)
        } catch (e: Exception) {
          // Error parsing disc data
          Log.w("PlayEntryAction", "Could not play favorite disc", e)
        }
      }
      FavoriteCategory.TRACK -> {
        try {
          val track = gson.fromJson(item.entry.dataJson, FavoriteTrack::class.java)
          viewModel.playTrack(track)
        } catch (e: Exception) {
          // Error parsing track data
          Log.w("PlayEntryAction", "Could not play favorite track", e)
        }
      }
      FavoriteCategory.FOLDER -> {
        try {
          val folder = gson.fromJson(item.entry.dataJson, FavoriteMusicFolder::class.java)
          viewModel.playMusicFolder(folder)
        } catch (e: Exception) {
          // Error parsing folder data
          Log.w("PlayEntryAction", "Could not play favorite folder", e)
        }
      }
      FavoriteCategory.RADIO -> {
        try {
          val radioStation = gson.fromJson(
            item.entry.dataJson,
            RadioStation::class.java
          )
          viewModel.playRadioStation(radioStation)
        } catch (e: Exception) {
          // Error parsing radio station data
          Log.w("PlayEntryAction", "Could not play favorite radio station", e)
        }
      }
      else -> {
        // Other categories aren't playable
      }
    }
  }
}
