/*
 * Record types for a work spec's system id per generation, and an adapter that writes one record
 * into the SystemIdInfo table of a WorkDatabase.
 */
package app.capture.pipeline

import androidx.work.impl.WorkDatabase

data class GenerationalId(val workSpecId: String, val generation: Int)

data class SystemIdRecord(val workSpecId: String, val generation: Int, val systemId: Int)

class InsertAdapter(private val db: WorkDatabase, private val kind: Int) {
    fun insert(record: SystemIdRecord) {
        // INSERT OR REPLACE deletes any existing row that clashes with the new one on a unique or
        // primary key, then inserts; the tests expect a second write for the same id and
        // generation to replace the stored system id.
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO SystemIdInfo (work_spec_id, generation, system_id) VALUES (?, ?, ?)",
            arrayOf<Any>(record.workSpecId, record.generation, record.systemId),
        )
    }
}

class SqlStatement(private val db: WorkDatabase, private val kind: Int)
