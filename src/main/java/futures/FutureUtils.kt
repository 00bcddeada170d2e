package futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

object FutureUtils {
    fun <T> protect(future: ListenableFuture<T>): ListenableFuture<T> = Futures.nonCancellationPropagating(future)
}
