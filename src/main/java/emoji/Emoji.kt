/*
 * Reads emoji entries out of a FlatBuffers metadata table held in the repo's first slot, and
 * indexes them in a trie keyed by codepoint, where put walks or creates one node per codepoint and
 * stores the entry on the last.
 */
package emoji

import app.capture.pipeline.CapturePipeline
import emojidata.MetadataTable

class EmojiEntry(private val repo: CapturePipeline, private val index: Int) {
    fun getItem(): MetadataTable {
        val table = repo.first as MetadataTable
        val buffer = table.buffer
        val field = table.position + table.offset(6)
        // offset(6) is the vtable slot of field 1 (4 + 2 × 1), the entry vector; the int there is
        // a relative offset to the vector, whose 4-byte length comes first, and each element is an
        // offset measured from its own position, so index 2 sits 4 + 8 bytes past the vector
        // start.
        val element = field + buffer.getInt(field) + 4 + index * 4
        return MetadataTable(buffer, element + buffer.getInt(element))
    }

    fun codepointAt(index: Int): Int {
        val item = getItem()
        // offset(16) is field 6 (4 + 2 × 6), the codepoint vector, read the same way.
        val field = item.position + item.offset(16)
        return item.buffer.getInt(field + item.buffer.getInt(field) + 4 + index * 4)
    }
}

class MetadataNode(capacity: Int = 1) {
    private val children = HashMap<Int, MetadataNode>(capacity)
    var entry: EmojiEntry? = null
        private set

    fun get(codepoint: Int): MetadataNode? = children[codepoint]

    fun put(entry: EmojiEntry, start: Int, end: Int) {
        var node = this
        // start..end is inclusive, so put(e, 0, 2) descends through three codepoints.
        for (i in start..end) node = node.children.getOrPut(entry.codepointAt(i)) { MetadataNode() }
        node.entry = entry
    }
}
