/*
 * Reads a file-backed state, runs blocks under a coroutine Mutex and caches the last state;
 * InitLockBlock runs the pending init actions held in a CapturePipeline before reading the file.
 */
package datastore

import app.capture.pipeline.CapturePipeline
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class DataState(val content: String)

class DataStoreEngine(private val file: File) {
    private val coordinator = Coordinator()
    val cache = StateCache()

    /**
     * A missing file reads as empty content, not an error.
     */
    fun readState(requireLock: Boolean): DataState = DataState(if (file.exists()) file.readText() else "")

    fun getCoordinator() = coordinator
}

class Coordinator {
    private val mutex = Mutex()

    /**
     * Mutex is not reentrant, so calling lock again from inside block on the same Coordinator
     * suspends forever.
     */
    suspend fun lock(block: suspend () -> Any?): Any? = mutex.withLock { block() }
}

class StateCache {
    @Volatile
    var state: DataState? = null
        private set

    fun update(state: DataState) {
        this.state = state
    }
}

class InitLockBlock(
    private val engine: DataStoreEngine,
    private val pipeline: CapturePipeline,
    private val continuation: Continuation<Any?>?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        (pipeline.third as List<suspend () -> Any?>?)?.forEach { it() }
        // Cleared only after every action returns, so if one throws, a later invoke runs the whole
        // list again, including actions that already finished; with third already null only the
        // file is read.
        pipeline.third = null
        return engine.readState(true)
    }
}
