/*
 * Executors that post commands to a Handler held in a CapturePipeline's third slot, running them
 * later on that Handler's thread in post order, or that forward to a given executor, which must
 * not be null.
 */
package executor

import android.os.Handler
import app.capture.pipeline.CapturePipeline
import java.util.concurrent.Executor

class DispatchingExecutor(private val kind: Int, private val owner: CapturePipeline) : Executor {
    override fun execute(command: Runnable) {
        (owner.third as Handler).post(command)
    }
}

class ExecutorWrapper(executor: Executor?) : Executor by requireNotNull(executor)
