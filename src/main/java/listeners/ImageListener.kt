/*
 * Moves each available image into the holder, skipping null when none is ready; held images count
 * against the reader's maxImages until closed.
 */
package listeners

import android.media.ImageReader
import capture.CaptureHolder

class ImageListener(private val kind: Int, private val holder: CaptureHolder) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage()?.let { holder.images.add(it) }
    }
}
