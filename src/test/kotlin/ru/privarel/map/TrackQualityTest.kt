/*
 * Checks the point-quality rules of TrackQualityClassifier on a hand-made list. It then checks
 * that the repository applies the same rules when it stores appended locations, so an outlier adds
 * neither drawing nor distance.
 */
package ru.privarel.map

import android.location.Location
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privarel.map.data.TrackPointEntity
import ru.privarel.map.data.TrackPointQuality
import ru.privarel.map.data.TrackQualityClassifier

@RunWith(RobolectricTestRunner::class)
class TrackQualityTest {
    /**
     * Builds points for owner 7 and track "t" at a fixed longitude. Time is given in seconds and
     * stored in ms, and accuracy defaults to 5 m.
     */
    private fun point(sequence: Int, latitude: Double, seconds: Long, accuracy: Double? = 5.0) =
        TrackPointEntity(7, "t", sequence, latitude = latitude, longitude = 37.61, accuracy = accuracy, recordedAtEpochMs = seconds * 1000)

    @Test
    fun classifiesFirstOutlierAndLowAccuracyPoints() {
        // Point 2 has 60 m accuracy and is expected to be LOW_ACCURACY yet still drawn. Point 3
        // has no accuracy and is expected to count as GOOD.
        val points = listOf(
            point(0, 55.7500, 0),
            point(1, 55.8500, 5), // 11 km in 5 s
            point(2, 55.7510, 10, accuracy = 60.0),
            point(3, 55.7520, 15, accuracy = null),
        )
        val classified = TrackQualityClassifier.classify(points)

        val first = classified[0]
        assertEquals(TrackPointQuality.GOOD, first.quality)
        assertNull(first.deltaTimeSeconds)
        assertNull(first.distanceFromPreviousMeters)
        assertNull(first.calculatedSpeedMps)

        assertEquals(TrackPointQuality.OUTLIER, classified[1].quality)
        assertFalse(classified[1].drawable)

        // Measured against the first point, the last drawable one, not the outlier.
        assertEquals(TrackPointQuality.LOW_ACCURACY, classified[2].quality)
        assertTrue(classified[2].drawable)
        assertEquals(10.0, classified[2].deltaTimeSeconds!!, 0.0)
        // 0.001° of latitude is about 111.2 m, using about 111.2 km per degree.
        assertEquals(111.2, classified[2].distanceFromPreviousMeters!!, 0.5)

        assertEquals(TrackPointQuality.GOOD, classified[3].quality)
        // drawablePoints takes the raw points and must drop only the outlier.
        assertEquals(listOf(0, 2, 3), TrackQualityClassifier.drawablePoints(points).map { it.sequenceNumber })
    }

    @Test
    fun storedOutlierAddsNoDistance() = runBlocking {
        val repository = ApplicationProvider.getApplicationContext<PrivaRelApplication>().repository
        // Owner 8 and a start at 0 ms keep this track apart from other tests' data and make the
        // duration easy to check.
        val track = repository.createTrack(8, "walk", nowMs = 0)
        listOf(55.7500 to 1_000L, 55.8500 to 6_000L, 55.7510 to 11_000L).forEach { (latitude, time) ->
            repository.appendLocation(8, track.clientId, Location("gps").apply {
                this.latitude = latitude
                longitude = 37.61
                this.time = time
                accuracy = 5f
            })
        }
        val stored = checkNotNull(repository.getTrack(8, track.clientId))
        // The outlier is still stored and counted, even though it adds no distance.
        assertEquals(3, stored.pointsCount)
        // Only the 0→2 leg counts. If the outlier were included, the two legs through 55.85 would
        // add about 22 km.
        assertEquals(111.2, stored.distanceMeters, 0.5)
        // 11 s runs from the track start at 0 ms to the last point at 11_000 ms. Measuring from
        // the first point at 1_000 ms would give 10 s.
        assertEquals(11, stored.durationSeconds)
    }
}
