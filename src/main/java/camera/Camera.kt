/*
 * Camera wrappers that let other code learn when a surface is closed, close an image reader at
 * most once under concurrent calls, and pass capture requests and callbacks on to a CaptureHolder
 * or a list.
 */
package camera

import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.util.Size
import android.view.Surface
import capture.CaptureHolder
import cameracore.ImageReaderSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.function.Consumer
import readers.ReaderAdapter

class FixedSurface(val surface: Surface?, val size: Size, val format: Int) {
    /**
     * Completed with null by close; a second close changes nothing, since a Guava SettableFuture
     * can only be set once.
     */
    private val termination = SettableFuture.create<Void?>()
    val terminationFuture: ListenableFuture<Void?> = termination

    fun close() {
        termination.set(null)
    }
}

class TaggedImageReader(width: Int, height: Int, format: Int, maxImages: Int) :
    ReaderAdapter(0, android.media.ImageReader.newInstance(width, height, format, maxImages)) {
    val captureCallback = object : CaptureCallback() {}
}

class SafeImageReader(private val reader: ImageReaderSource) {
    var isClosed = false
        private set

    @Synchronized
    fun safeClose() {
        // The synchronized check and set make the underlying close run at most once, even with
        // racing callers; the flag is set before close, so a close that throws is not retried.
        if (isClosed) return
        isClosed = true
        reader.close()
    }
}

class NodeCallback(private val kind: Int, private val holder: CaptureHolder) : CaptureCallback() {
    val callbacks = ArrayList<CaptureCallback>()
}

class NodeConsumer(private val holder: CaptureHolder, private val kind: Int) : Consumer<Any?> {
    override fun accept(request: Any?) {
        holder.request = request
    }
}
