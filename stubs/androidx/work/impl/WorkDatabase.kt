// Stand-in for WorkManager's Room database: a plain SQLite database holding the SystemIdInfo table.
package androidx.work.impl

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import database.QueryStatement

abstract class WorkDatabase(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE SystemIdInfo (work_spec_id TEXT NOT NULL, generation INTEGER NOT NULL, system_id INTEGER NOT NULL, PRIMARY KEY(work_spec_id, generation))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Room checks for a suspending transaction here; this stub checks only that the database is
     * open.
     */
    fun assertNotSuspendingTransaction() = check(writableDatabase.isOpen) { "Cannot access a closed database" }

    fun beginTransaction() = writableDatabase.beginTransaction()

    fun setTransactionSuccessful() = writableDatabase.setTransactionSuccessful()

    fun endTransaction() = writableDatabase.endTransaction()

    fun query(statement: QueryStatement): Cursor = readableDatabase.rawQuery(statement.sql, statement.args)
}

class WorkDatabase_Impl(context: Context, name: String? = null) : WorkDatabase(context, name)
