/*
 * Collects SQL bind arguments as strings in a fixed-size array, and runs Runnables one after
 * another on a shared ExecutorService.
 */
package database

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class QueryStatement private constructor(val sql: String, val args: Array<String?>) {
    /**
     * Indexes start at 1 as in SQL: acquire(2, sql) then bindInt(2, 7) stores "7" in args[1];
     * index 0 or an index above the count throws.
     */
    fun bindString(index: Int, value: String) {
        args[index - 1] = value
    }

    fun bindInt(index: Int, value: Int) {
        args[index - 1] = value.toString()
    }

    fun release() {
        args.fill(null)
    }

    companion object {
        fun acquire(argCount: Int, sql: String) = QueryStatement(sql, arrayOfNulls(argCount))
    }
}

class SerialExecutor(private val service: ExecutorService) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // Each wrapped task schedules the next in finally, so the queue advances even when a task
        // throws, and at most one task runs at a time.
        tasks.addLast(Runnable { try { command.run() } finally { scheduleNext() } })
        if (active == null) scheduleNext()
    }

    @Synchronized
    private fun scheduleNext() {
        active = tasks.removeFirstOrNull()
        active?.let(service::execute)
    }
}
