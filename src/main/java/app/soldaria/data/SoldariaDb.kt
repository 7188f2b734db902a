package app.soldaria.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Any entity change needs a higher version and a matching Migration. exportSchema writes each
 * version's schema to the configured location.
 */
@Database(
    entities = [TourEntity::class, TrackPointEntity::class,
                TravelModeChangeEntity::class, MediumEntity::class],
    version = 7,
    exportSchema = true,
)
@TypeConverters(EnumConverter::class)
abstract class SoldariaDb : RoomDatabase() {
    abstract fun tourDao(): TourDao

    companion object {
        /**
         * Room chains these migrations from the installed version up to 7. A version with no path
         * to 7 (3 has no step to 4) is recreated empty instead of throwing when opened.
         */
        fun build(context: Context, name: String = "soldaria.db"): SoldariaDb =
            Room.databaseBuilder(context, SoldariaDb::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_4_5,
                               MIGRATION_5_6, MIGRATION_6_7)
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
    }
}

// Schema von 1 auf 2: fügt die Mediums-Beschreibung (caption) hinzu.
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE medien ADD COLUMN caption TEXT")
    }
}

// Schema von 2 auf 3: fügt travelModeAuto zu den Touren hinzu.
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a non-null default to add a NOT NULL column to a table that already has
        // rows. Existing tours get 0.
        db.execSQL("ALTER TABLE touren ADD COLUMN travelModeAuto INTEGER NOT NULL DEFAULT 0")
    }
}

// Schema von 4 auf 5: automatischer Titel (autoTitle), vorbelegt mit dem bisherigen Titel.
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tours ADD COLUMN autoTitle TEXT")
        // Copies each existing row's title so autoTitle starts equal to title instead of null.
        db.execSQL("UPDATE tours SET autoTitle = title")
    }
}

// Schema von 5 auf 6: Geschwindigkeit (speedMps) pro Trackpunkt.
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE track_points ADD COLUMN speedMps REAL")
    }
}

// Schema von 6 auf 7: Tourart (tourType).
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tours ADD COLUMN tourType TEXT")
    }
}
