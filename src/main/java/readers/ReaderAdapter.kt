/*
 * Adapts an ImageReader to ImageReaderSource.
 */
package readers

import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import cameracore.ImageReaderSource
import java.util.concurrent.Executor

open class ReaderAdapter(private val kind: Int, private val reader: ImageReader) : ImageReaderSource {
    override val surface: Surface?
        get() = reader.surface

    override fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, executor: Executor) {
        // The reader calls back on the main looper and that callback forwards to the given
        // executor, so the listener runs there only while the main thread processes its queue.
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(it) } }, Handler(Looper.getMainLooper()))
    }

    override fun close() = reader.close()
}
