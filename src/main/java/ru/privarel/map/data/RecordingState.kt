/*
 * String values stored in the tracks table's recordingState column.
 */
package ru.privarel.map.data

object RecordingState {
    const val RECORDING = "RECORDING"
    const val PAUSED = "PAUSED"
    const val FINISHED = "FINISHED"
}
