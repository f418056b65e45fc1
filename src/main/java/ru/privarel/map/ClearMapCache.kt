/*
 * Clears the map cache on Dispatchers.IO, then shows a short confirmation toast after the clearing
 * returns.
 */
package ru.privarel.map

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearMapCache(activity: MainActivity) {
    withContext(Dispatchers.IO) {
        activity.clearMapCache()
    }
    Toast.makeText(activity, R.string.map_cache_cleared, Toast.LENGTH_SHORT).show()
}
