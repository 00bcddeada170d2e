/*
 * Mutable capture state shared by listeners and consumers: the input edge, primary and secondary
 * readers, the latest request and the images gathered so far.
 */
package capture

import android.media.Image
import camera.SafeImageReader
import imagepipeline.CaptureInput

class CaptureHolder(private val kind: Int, private val flag: Boolean) {
    var inputEdge: CaptureInput? = null
    var imageReader: SafeImageReader? = null
    var secondaryReader: SafeImageReader? = null
    var request: Any? = null
    val images = ArrayList<Image>()
}
