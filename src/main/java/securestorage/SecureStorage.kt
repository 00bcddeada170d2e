/*
 * Writes values to SharedPreferences: write builds a CapturePipeline callback from the storage,
 * key, value and result, gets a cipher from the factory and passes it to onSuccess, or hands the
 * factory's exception to onFailure and stops. recoverFrom returns false and touches nothing when
 * reset on error is off.
 */
package securestorage

import android.content.SharedPreferences
import app.capture.pipeline.CapturePipeline
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import tasks.TaskCallback

class SecureStorage(val preferences: SharedPreferences, private val resetOnError: Boolean, private val cipher: () -> StorageCipher) {
    fun write(key: String, value: String, result: StorageResult) {
        val callback = CapturePipeline(this, key, value, result)
        val made = try {
            cipher()
        } catch (e: Exception) {
            callback.onFailure(e)
            return
        }
        callback.onSuccess(made)
    }

    companion object {
        @JvmField
        val CHARSET = Charsets.UTF_8

        fun recoverFrom(storage: SecureStorage, operation: String, key: String, e: Exception): Boolean {
            if (!storage.resetOnError) return false
            // commit clears every key, not just the failing one, and writes before returning true.
            storage.preferences.edit().clear().commit()
            return true
        }
    }
}

interface StorageCallback {
    fun onSuccess(o: Any?)
}

interface StorageResult {
    fun success(value: Any?)

    fun error(e: Exception)
}
