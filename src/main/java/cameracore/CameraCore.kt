/*
 * Reads capture options from a string-keyed map, names the option keys, and declares the image
 * reader interface that readers and listeners plug into.
 */
package cameracore

import android.media.ImageReader
import android.view.Surface
import java.util.concurrent.Executor

class CaptureConfigOptions(private val options: Map<String, Any?>) {
    /**
     * containsKey keeps a key mapped to null apart from a missing one: for {a=null},
     * retrieveOption("a", 5) gives null but retrieveOption("b", 5) gives 5.
     */
    fun retrieveOption(key: String, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    /**
     * Throws if the input format option is absent or not an Int.
     */
    fun getInputFormat(): Int = options[ImageInputOptions.INPUT_FORMAT] as Int

    companion object {
        const val BUFFER_FORMAT = "imageCapture.bufferFormat"
        const val READER_PROVIDER = "imageCapture.imageReaderProxyProvider"
    }
}

object ImageInputOptions {
    const val OUTPUT_FORMAT = "imageInput.outputFormat"
    const val INPUT_FORMAT = "imageInput.inputFormat"
}

object UseCaseOptions {
    const val CONFIG_UNPACKER = "useCase.captureConfigUnpacker"
}

interface ImageReaderSource {
    val surface: Surface?

    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, executor: Executor)

    fun close()
}
