/*
 * Thin helpers for cursor column lookup, argument and state checks, direct ImageReader creation
 * and callback registration.
 */
package util

import android.database.Cursor
import android.media.ImageReader
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import camera.NodeCallback

object CursorUtils {
    fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int = cursor.getColumnIndexOrThrow(name)
}

object Checks {
    /**
     * The message comes first and is built before the check, even when it passes.
     */
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

object ReaderFactory {
    fun createIsolatedReader(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
        ImageReader.newInstance(width, height, format, maxImages)
}

object CallbackUtils {
    fun register(callback: NodeCallback, captureCallback: CaptureCallback) {
        // Appends without checking, so registering twice keeps two entries.
        callback.callbacks.add(captureCallback)
    }
}
