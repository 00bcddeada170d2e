/*
 * Small pipeline actions: gather images into a CaptureHolder, close a reader once, and hold JPEG
 * quirk flags.
 */
package imagepipeline

import android.media.Image
import camera.SafeImageReader
import capture.CaptureHolder
import java.util.function.Consumer

class ImageConsumer(private val kind: Int, private val holder: CaptureHolder) : Consumer<Image> {
    override fun accept(image: Image) {
        holder.images.add(image)
    }
}

class SafeCloseAction(private val reader: SafeImageReader?, private val kind: Int) : Runnable {
    override fun run() {
        // A null reader does nothing; repeat runs close the reader only once, through safeClose.
        reader?.safeClose()
    }
}

class JpegMetadataCorrector {
    var quirks: Any? = null
    var hasQuirk = false
}
