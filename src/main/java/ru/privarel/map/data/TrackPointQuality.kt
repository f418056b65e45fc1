/*
 * Lists the three quality classes a track point can be given.
 */
package ru.privarel.map.data

enum class TrackPointQuality {
    GOOD,
    LOW_ACCURACY,
    OUTLIER,
}
