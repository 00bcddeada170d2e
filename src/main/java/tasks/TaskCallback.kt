/*
 * Callback that receives the exception when a task fails.
 */
package tasks

interface TaskCallback {
    fun onFailure(e: Exception)
}
