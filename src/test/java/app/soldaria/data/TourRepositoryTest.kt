/*
 * Exercises TourRepository over real SQLite files opened through SoldariaDb.build. written()
 * inserts one fixed tour t1 with two track points through the DAO and wraps the database in a
 * repository rooted at filesDir. The tests check what survives closing and reopening a file, check
 * that a file at schema version 3 still opens, and check that deletion removes rows and files
 * while media ids go on counting.
 */
package app.soldaria.data

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TourRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A draft tour from 1000 to 5000 with travelModeAuto set. Each test compares against this
     * value.
     */
    private val tour = TourEntity("t1", null, null, 1000, 5000, "Europe/Berlin", TourStatus.DRAFT, travelModeAuto = true)

    private suspend fun written(db: SoldariaDb): TourRepository {
        db.tourDao().insertTour(tour)
        // The first point has no speed and the second has 1.5, so a missing speed must read back
        // as null.
        db.tourDao().insertPoints(listOf(
            TrackPointEntity(tourId = "t1", lng = 8.5, lat = 47.3, ele = 400.0, tOffsetS = 0.0, accuracyM = 5f),
            TrackPointEntity(tourId = "t1", lng = 8.6, lat = 47.4, ele = 410.0, tOffsetS = 10.0, accuracyM = 40f, speedMps = 1.5f),
        ))
        return TourRepository(db, context.filesDir)
    }

    @Test
    fun tourReadsBackWithPointsAndMediaAfterReopen() = runBlocking {
        // Each test uses its own database file name.
        val db = SoldariaDb.build(context, "reopen.db")
        val repo = written(db)
        repo.registerPhoto("t1", "a.jpg", 2000, 8.5 to 47.3)
        repo.setMediumCaption("t1", "m1", "Gipfel")
        repo.updateTexts("t1", "Runde", null)
        db.close()

        // Closing and building again proves the data comes from the file and not from an open
        // connection.
        val again = SoldariaDb.build(context, "reopen.db")
        val repo2 = TourRepository(again, context.filesDir)
        // Only the title differs from the inserted tour after updateTexts.
        assertEquals(tour.copy(title = "Runde"), repo2.tourFlow("t1").first())
        val points = repo2.points("t1")
        assertEquals(listOf(8.5, 8.6), points.map { it.lng })
        assertEquals(listOf(null, 1.5f), points.map { it.speedMps })
        val media = repo2.mediaFlow("t1").first()
        assertEquals(listOf(MediumEntity("m1", "t1", "photo", "a.jpg", 2000, 8.5, 47.3, caption = "Gipfel")), media)
        assertEquals(File(context.filesDir, "media/t1/a.jpg"), repo2.mediumFile(media[0]))
        again.close()
    }

    @Test
    fun aFileAtVersion3OpensAndTakesTours() = runBlocking {
        val file = context.getDatabasePath("v3.db").apply { parentFile!!.mkdirs() }
        // A hand-made file at user version 3, holding only a touren table with two columns.
        // build() has to bring it up to date so that a full tour can be written and read back
        // unchanged.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE touren (id TEXT PRIMARY KEY NOT NULL, travelModeAuto INTEGER NOT NULL DEFAULT 0)")
            old.version = 3
        }
        val db = SoldariaDb.build(context, "v3.db")
        assertEquals(tour, written(db).tour("t1"))
        db.close()
    }

    @Test
    fun deletingRemovesRowsAndFilesAndIdsKeepCounting() = runBlocking {
        val db = SoldariaDb.build(context, "delete.db")
        val repo = written(db)
        repo.photoDir("t1").mkdirs()
        for (name in listOf("a.jpg", "b.jpg")) {
            File(repo.photoDir("t1"), name).writeText("x")
            repo.registerPhoto("t1", name, 2000, null)
        }
        // Deleting m1 also removes its file a.jpg.
        repo.deleteMedium("t1", "m1")
        assertFalse(File(repo.photoDir("t1"), "a.jpg").exists())
        // The new video gets m3 although m1 is free, so the ids are not reused.
        repo.registerVideo("t1", "c.mp4", 3000, 8.5 to 47.3)
        assertEquals(listOf("m2", "m3"), repo.mediaFlow("t1").first().map { it.id })

        // Deleting the tour has to clear the tour row, its points, its media rows, the tour list
        // and its photo directory.
        repo.deleteTour("t1")
        assertNull(repo.tour("t1"))
        assertTrue(repo.points("t1").isEmpty() && repo.mediaFlow("t1").first().isEmpty())
        assertTrue(repo.allTours().first().isEmpty())
        assertFalse(repo.photoDir("t1").exists())
        db.close()
    }
}
