/*
 * Applies a capture config's options onto a CaptureBuilder in one call.
 */
package configs

import cameracore.CaptureConfigOptions
import unpacker.CaptureBuilder

interface ConfigUnpacker {
    fun unpack(config: CaptureConfigOptions, builder: CaptureBuilder)
}
