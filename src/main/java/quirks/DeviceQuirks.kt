package quirks

import cameracore.QuirkSet

object DeviceQuirks {
    val quirks: QuirkSet
        get() = androidx.camera.core.internal.compat.quirk.DeviceQuirks.getAll()
}
