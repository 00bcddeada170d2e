/*
 * Wraps a CompletableDeferred as a one-shot completion flag: makeCompleting returns true only for
 * the first call.
 */
package coroutines

import kotlinx.coroutines.CompletableDeferred

open class JobState {
    private val deferred = CompletableDeferred<Any?>()

    fun isCompleted() = deferred.isCompleted

    fun makeCompleting(value: Any?) = deferred.complete(value)
}

class CompletionSignal : JobState()
