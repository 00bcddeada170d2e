package coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor

object ExecutorConversions {
    fun asDispatcher(executor: Executor): CoroutineDispatcher = executor.asCoroutineDispatcher()
}

typealias PendingContinuation = Continuation<Any?>

open class JobState {
    private val deferred = CompletableDeferred<Any?>()

    fun isCompleted() = deferred.isCompleted

    fun makeCompleting(value: Any?) = deferred.complete(value)
}

class CompletionSignal : JobState()
