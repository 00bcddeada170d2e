/*
 * Robolectric tests that drive CapturePipeline through its constructors, each of which fills the
 * first to fourth slots with different objects that the tests cast back. They cover system id
 * storage in a WorkDatabase, encrypted preference writes, serial and main-looper executors, an
 * emoji metadata trie built from FlatBuffers data, one-time data store initialisation, and capture
 * readers and surfaces. The main looper is idled by hand wherever posted work has to run.
 */
package app.capture.pipeline

import android.graphics.Typeface
import android.os.Looper
import android.util.Base64
import android.util.Size
import androidx.work.impl.WorkDatabase_Impl
import camera.SafeImageReader
import cameracore.CaptureConfigOptions
import cameracore.ImageInputOptions
import cameracore.UseCaseOptions
import capture.CaptureHolder
import com.google.flatbuffers.FlatBufferBuilder
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import configs.ConfigUnpacker
import coroutines.CompletionSignal
import datastore.DataState
import datastore.DataStoreEngine
import emoji.MetadataNode
import emojidata.MetadataTable
import imagepipeline.CaptureInput
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import options.TargetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import securestorage.SecureStorage
import securestorage.StorageResult

@RunWith(RobolectricTestRunner::class)
class CapturePipelineTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun recordsAndLooksUpSystemIds() {
        val pipeline = CapturePipeline(WorkDatabase_Impl(context))
        // Generation 1 is written twice, so its lookup must give the later system id 12, while
        // generation 2 and id "other" were never written and give null.
        pipeline.insertSystemIdInfo(SystemIdRecord("work", 0, 10))
        pipeline.insertSystemIdInfo(SystemIdRecord("work", 1, 11))
        pipeline.insertSystemIdInfo(SystemIdRecord("work", 1, 12))
        assertEquals(SystemIdRecord("work", 0, 10), pipeline.getSystemIdInfo(GenerationalId("work", 0)))
        assertEquals(SystemIdRecord("work", 1, 12), pipeline.getSystemIdInfo(GenerationalId("work", 1)))
        assertNull(pipeline.getSystemIdInfo(GenerationalId("work", 2)))
        assertNull(pipeline.getSystemIdInfo(GenerationalId("other", 0)))
    }

    /**
     * Records each success value or error; with failFirst the first success throws "first" once,
     * which drives the write's failure path.
     */
    private class Result(private var failFirst: Boolean = false) : StorageResult {
        val got = ArrayList<Any?>()

        override fun success(value: Any?) {
            if (failFirst) {
                failFirst = false
                throw IllegalStateException("first")
            }
            got.add(value)
        }

        override fun error(e: Exception) {
            got.add(e)
        }
    }

    /**
     * One fresh AES key per test instance, wrapped in StorageCipher and handed out by the factory
     * lambdas.
     */
    private val cipher = StorageCipher(KeyGenerator.getInstance("AES").generateKey())

    @Test
    fun writesEncryptedValue() {
        val preferences = context.getSharedPreferences("secure", 0)
        val result = Result()
        SecureStorage(preferences, false) { cipher }.write("key", "secret value", result)
        // success is expected once, with null.
        assertEquals(listOf(null), result.got)
        // The stored string is Base64 of a 12-byte GCM IV followed by ciphertext and a 128-bit
        // tag; for the 12-byte "secret value" that is 12 + 12 + 16 = 40 bytes.
        val bytes = Base64.decode(preferences.getString("key", null), 0)
        val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
        decrypt.init(Cipher.DECRYPT_MODE, cipher.key, GCMParameterSpec(128, bytes, 0, 12))
        assertEquals("secret value", String(decrypt.doFinal(bytes, 12, bytes.size - 12)))
    }

    @Test
    fun failedWriteIsRetriedOnlyByResettingStorage() {
        val preferences = context.getSharedPreferences("secure", 0)
        // An unrelated existing key shows that a reset clears all entries, not only the written
        // one.
        preferences.edit().putString("old", "x").commit()
        val resetting = Result(failFirst = true)
        // With reset on error, the throwing success clears storage and the write is expected to
        // run again, leaving one null result and only "key" stored.
        SecureStorage(preferences, true) { cipher }.write("key", "v", resetting)
        assertEquals(listOf(null), resetting.got)
        assertEquals(setOf("key"), preferences.all.keys)
        val strict = Result(failFirst = true)
        // Without reset, the exception thrown by success is handed to error instead.
        SecureStorage(preferences, false) { cipher }.write("key", "v", strict)
        assertEquals("first", (strict.got.single() as Exception).message)
        val noCipher = Result()
        val failure = IOException()
        // A failing cipher factory passes the very same exception object to error.
        SecureStorage(preferences, false) { throw failure }.write("key", "v", noCipher)
        assertSame(failure, noCipher.got.single())
    }

    @Test
    fun executorsRunSeriallyAndOnMainLooper() = runBlocking {
        // All four pool threads are named "pool" so the dispatcher check can read the thread name.
        val pipeline = CapturePipeline(Executors.newFixedThreadPool(4) { Thread(it, "pool") })
        val order = Collections.synchronizedList(ArrayList<Int>())
        val running = AtomicInteger()
        val overlaps = AtomicInteger()
        val done = CountDownLatch(20)
        // Twenty tasks that each sleep 1 ms on a four-thread pool would overlap if run in
        // parallel.
        repeat(20) { i ->
            (pipeline.first as Executor).execute {
                // running counts tasks in flight, so a task starting while another runs bumps
                // overlaps.
                if (running.incrementAndGet() > 1) overlaps.incrementAndGet()
                Thread.sleep(1)
                order.add(i)
                running.decrementAndGet()
                done.countDown()
            }
        }
        done.await()
        // Serial execution must keep submission order 0 to 19 with no overlap.
        assertEquals((0 until 20).toList(), order)
        assertEquals(0, overlaps.get())
        // The second slot is a coroutine dispatcher on the same pool.
        assertEquals("pool", withContext(pipeline.second as CoroutineDispatcher) { Thread.currentThread().name })
        var looper: Looper? = null
        (pipeline.fourth as Executor).execute { looper = Looper.myLooper() }
        // Posted work runs only when the paused main looper is idled, so looper is set after this.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), looper)
    }

    /**
     * Builds metadata in FlatBuffers form: each entry is a table whose field 0 holds id 0xF0000
     * plus its index and whose field 6 holds its codepoint vector, left out when empty; the root
     * table's field 1 holds the vector of entries.
     */
    private fun emojiTable(vararg entries: IntArray): MetadataTable {
        val builder = FlatBufferBuilder()
        val items = entries.mapIndexed { index, codepoints ->
            builder.startVector(4, codepoints.size, 4)
            // FlatBufferBuilder writes back to front, so adding in reverse keeps the codepoints in
            // order when read.
            codepoints.reversed().forEach(builder::addInt)
            val codepointVector = builder.endVector()
            // Seven field slots, so field index 6 fits in the vtable.
            builder.startTable(7)
            builder.addInt(0, 0xF0000 + index, 0)
            if (codepoints.isNotEmpty()) builder.addOffset(6, codepointVector, 0)
            builder.endTable()
        }
        val list = builder.createVectorOfTables(items.toIntArray())
        builder.startTable(2)
        builder.addOffset(1, list, 0)
        builder.finish(builder.endTable())
        val buffer = builder.dataBuffer()
        // The finished buffer starts with a 4-byte offset to the root table, added to the start
        // position to find it.
        return MetadataTable(buffer, buffer.position() + buffer.getInt(buffer.position()))
    }

    private fun idAt(root: MetadataNode, vararg codepoints: Int): Int? {
        // Walks the trie one codepoint at a time; a missing child or a node without an entry gives
        // null.
        val item = codepoints.fold(root as MetadataNode?) { node, codepoint -> node?.get(codepoint) }?.entry?.getItem()
        // offset(4) is field 0, the entry id.
        return item?.let { it.buffer.getInt(it.position + it.offset(4)) }
    }

    @Test
    fun loadsEmojiMetadata() {
        val pipeline = CapturePipeline(
            Typeface.DEFAULT, emojiTable(intArrayOf(0x1F600), intArrayOf(0x1F468, 0x200D, 0x1F469), intArrayOf(0x1F468, 0x1F3FB))
        )
        // Three supplementary codepoints make six UTF-16 chars, which the second slot must match.
        assertEquals(String(intArrayOf(0xF0000, 0xF0001, 0xF0002), 0, 3), String(pipeline.second as CharArray))
        val root = pipeline.third as MetadataNode
        assertEquals(0xF0000, idAt(root, 0x1F600))
        assertEquals(0xF0001, idAt(root, 0x1F468, 0x200D, 0x1F469))
        assertEquals(0xF0002, idAt(root, 0x1F468, 0x1F3FB))
        // 0x1F468 alone is only a prefix of two sequences, so its node holds no entry.
        assertNull(idAt(root, 0x1F468))
        // An entry with no codepoints must be rejected with this message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            CapturePipeline(Typeface.DEFAULT, emojiTable(intArrayOf(0x1F600), intArrayOf()))
        }
        assertEquals("invalid metadata codepoint length", error.message)
    }

    @Test
    fun initialisesDataStoreOnce() = runBlocking {
        val file = File.createTempFile("store", ".txt")
        val runs = ArrayList<String>()
        val engine = DataStoreEngine(file)
        // The first action writes "a" and the second appends "b", so after both the file holds
        // "ab".
        val pipeline = CapturePipeline(
            engine, listOf<suspend () -> Any?>({ runs.add("a"); file.writeText("a") }, { runs.add("b"); file.appendText("b") })
        )
        pipeline.runIfNeeded()
        // A second call must not run the actions again, so runs stays [a, b].
        pipeline.runIfNeeded()
        assertEquals(listOf("a", "b"), runs)
        assertEquals(DataState("ab"), engine.cache.state)
        val direct = DataStoreEngine(file)
        // A new engine with no actions reads the existing "ab" into its own cache.
        CapturePipeline(direct, emptyList<Any>()).runIfNeeded()
        assertEquals(DataState("ab"), direct.cache.state)
    }

    @Test
    fun failedInitialisationRunsAgain() = runBlocking {
        var failures = 1
        // failures-- > 0 compares the old value: 1 > 0 throws the first time, 0 > 0 passes the
        // next.
        val pipeline = CapturePipeline(
            DataStoreEngine(File("missing")), listOf<suspend () -> Any?>({ if (failures-- > 0) throw IOException() })
        )
        assertThrows(IOException::class.java) { runBlocking { pipeline.runIfNeeded() } }
        // A failed run must leave the completion signal incomplete, so the next call retries.
        assertFalse((pipeline.second as CompletionSignal).isCompleted())
        pipeline.runIfNeeded()
        assertTrue((pipeline.second as CompletionSignal).isCompleted())
    }

    /**
     * No-op unpacker; without one under CONFIG_UNPACKER construction is expected to fail.
     */
    private val unpacker = object : ConfigUnpacker {
        override fun unpack(config: CaptureConfigOptions, builder: unpacker.CaptureBuilder) {}
    }

    /**
     * Builds a pipeline for a 64x48 capture with the unpacker plus any extra options, using
     * Robolectric's default camera characteristics.
     */
    private fun capture(inMemory: Boolean, vararg options: Pair<String, Any?>) = CapturePipeline(
        CaptureConfigOptions(mapOf(UseCaseOptions.CONFIG_UNPACKER to unpacker, *options)),
        Size(64, 48), ShadowCameraCharacteristics.newCameraCharacteristics(), inMemory,
    )

    @Test
    fun buildsCaptureReadersAndSurfaces() {
        // Only an input format gives one surface, no secondary surface and output formats [256].
        val single = capture(false, ImageInputOptions.INPUT_FORMAT to 256)
        assertNotNull((single.fourth as CaptureInput).surface)
        assertNull((single.fourth as CaptureInput).secondarySurface)
        assertEquals(listOf(256), (single.fourth as CaptureInput).outputFormats)
        // Adding output format 32 puts it before the input format, giving [32, 256], and adds a
        // secondary surface and reader.
        val dual = capture(false, ImageInputOptions.INPUT_FORMAT to 256, ImageInputOptions.OUTPUT_FORMAT to 32)
        assertEquals(listOf(32, 256), (dual.fourth as CaptureInput).outputFormats)
        assertNotNull((dual.fourth as CaptureInput).secondarySurface)
        assertNotNull((dual.second as CaptureHolder).secondaryReader)
        // In-memory mode with the same formats keeps a primary reader but no secondary reader or
        // surface.
        val inMemory = capture(true, ImageInputOptions.INPUT_FORMAT to 256, ImageInputOptions.OUTPUT_FORMAT to 32)
        assertNotNull((inMemory.second as CaptureHolder).imageReader)
        assertNull((inMemory.second as CaptureHolder).secondaryReader)
        assertNull((inMemory.fourth as CaptureInput).secondarySurface)
        val unnamed = CaptureConfigOptions(emptyMap())
        // Without an unpacker construction must fail, naming the target name if set, otherwise the
        // options object's toString.
        for ((config, name) in listOf(CaptureConfigOptions(mapOf(TargetOptions.TARGET_NAME to "cam")) to "cam", unnamed to "$unnamed")) {
            val error = assertThrows(IllegalStateException::class.java) {
                CapturePipeline(config, Size(64, 48), ShadowCameraCharacteristics.newCameraCharacteristics(), false)
            }
            assertEquals("Implementation is missing option unpacker for $name", error.message)
        }
    }

    @Test
    fun releaseClosesReadersAfterTheirSurfaces() {
        val pipeline = capture(false, ImageInputOptions.INPUT_FORMAT to 256, ImageInputOptions.OUTPUT_FORMAT to 32)
        val holder = pipeline.second as CaptureHolder
        val input = pipeline.fourth as CaptureInput
        // Release must complete both surfaces' termination futures at once but leave the readers
        // open until the main looper runs.
        pipeline.release()
        assertTrue(input.surface.terminationFuture.isDone && input.secondarySurface.terminationFuture.isDone)
        val readers = listOf<SafeImageReader>(holder.imageReader!!, holder.secondaryReader!!)
        assertEquals(listOf(false, false), readers.map { it.isClosed })
        // Idling the main looper runs the posted closes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, true), readers.map { it.isClosed })
    }
}
