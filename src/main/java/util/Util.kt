package util

import android.database.Cursor
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import camera.NodeCallback
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object CursorUtils {
    fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int = cursor.getColumnIndexOrThrow(name)
}

object Checks {
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

object Threads {
    fun checkMainThread() = Checks.checkState("Not in application's main thread", Looper.myLooper() == Looper.getMainLooper())
}

object CameraExecutors {
    private val io by lazy { Executors.newCachedThreadPool() }

    fun ioExecutor(): Executor = io

    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object ReaderFactory {
    fun createIsolatedReader(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
        ImageReader.newInstance(width, height, format, maxImages)
}

object CallbackUtils {
    fun register(callback: NodeCallback, captureCallback: CaptureCallback) {
        callback.callbacks.add(captureCallback)
    }
}
