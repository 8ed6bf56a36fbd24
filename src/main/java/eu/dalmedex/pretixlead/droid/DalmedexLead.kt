package eu.dalmedex.pretixlead.droid

import android.app.Application
import androidx.room.Room
import eu.dalmedex.pretixlead.droid.database.DalmedexLeadDatabase
import eu.dalmedex.pretixlead.droid.database.MIGRATION_1_2
import eu.dalmedex.pretixlead.droid.database.MIGRATION_2_3
import eu.dalmedex.pretixlead.droid.database.MIGRATION_3_4
import eu.dalmedex.pretixlead.droid.database.MIGRATION_4_5
import eu.dalmedex.pretixlead.droid.database.MIGRATION_5_6
import java.util.concurrent.locks.ReentrantLock

class DalmedexLead : Application() {
    /** Held by every upload pass of the app, so that two never post the same queued scan. */
    val uploadLock = ReentrantLock()

    val db: DalmedexLeadDatabase by lazy {
        Room.databaseBuilder(this, DalmedexLeadDatabase::class.java, "dalmedexlead")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
            .build()
    }
}
