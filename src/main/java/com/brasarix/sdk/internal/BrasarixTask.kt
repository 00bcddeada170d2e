/*
 * Runnable for queued SDK updates; kind 8 moves the stored push token to previous_push_token and
 * saves the new one, so t1 then t2 leaves t2 current and t1 previous, and a third token drops t1.
 */
package com.brasarix.sdk.internal

class BrasarixTask(private val kind: Int, private val value: Any?) : Runnable {
    override fun run() {
        when (kind) {
            8 -> {
                // With no loaded config the new token is dropped.
                val tokens = BrasarixSdk.lastConfig?.tokens ?: return
                tokens.preferences.edit()
                    .putString("previous_push_token", tokens.pushToken())
                    .putString("push_token", value as String)
                    .apply()
            }
        }
    }
}
