/*
 * String keys naming the target and the I/O executor in option maps.
 */
package options

object TargetOptions {
    const val TARGET_NAME = "target.name"
}

object ExecutorOptions {
    const val IO_EXECUTOR = "io.executor"
}
