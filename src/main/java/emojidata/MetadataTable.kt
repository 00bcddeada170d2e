/*
 * FlatBuffers table view: the vtable lies at position minus the signed int stored at the table
 * start, and offset returns a field's byte offset from it, with 0 marking an absent field, either
 * because its slot holds 0 or because the vtable is too short to reach it.
 */
package emojidata

import java.nio.ByteBuffer

class MetadataTable(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) {
    fun offset(field: Int): Int {
        val vtable = position - buffer.getInt(position)
        return if (field < buffer.getShort(vtable)) buffer.getShort(vtable + field).toInt() else 0
    }
}
