/*
 * Room data access for the scan queue: insert returns the SQLite rowid, which getIdFromRowid maps
 * to the entity id.
 */
package eu.dalmedex.pretixlead.droid.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface QueuedScanDao {

    @Insert
    fun insert(scan: QueuedScan): Long

    @Query("SELECT id FROM queued_scan WHERE _ROWID_ LIKE :rowid LIMIT 1")
    fun getIdFromRowid(rowid: Long): Int

    @Query("SELECT * FROM queued_scan")
    fun getAll(): List<QueuedScan>

    /**
     * Returns the most recently inserted other row with the same code, skipping the row whose
     * rowid equals id.
     */
    @Query("SELECT * FROM queued_scan WHERE code LIKE :code AND _ROWID_ != :id ORDER BY _ROWID_ DESC LIMIT 1")
    fun findLastByCodeWithoutId(code: String, id: Int): QueuedScan?

    @Query("SELECT count(*) FROM queued_scan")
    fun count(): Long

    @Delete
    fun delete(scan: QueuedScan)

    @Query("DELETE FROM queued_scan")
    fun deleteAll()
}
