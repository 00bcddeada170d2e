/*
 * CapturePipeline keeps four untyped fields whose meaning is fixed by whichever constructor ran,
 * and each method casts them back to the types that constructor stored. One group of members
 * writes an encrypted value to secure storage. Another reads and inserts system-id rows in a
 * WorkDatabase. A third runs a data-store initialisation at most once, behind a mutex and a
 * completion signal. The capture constructor builds readers, surfaces and edges on the main
 * thread, and release() later tears them down, so it must run first; calling a method on an
 * instance built by a different constructor fails with ClassCastException.
 */
package app.capture.pipeline

import emoji.EmojiEntry
import emoji.MetadataNode

import emojidata.MetadataTable

import camera.FixedSurface
import camera.NodeCallback
import camera.NodeConsumer
import camera.SafeImageReader
import camera.TaggedImageReader

import cameracore.CaptureConfigOptions
import cameracore.ImageInputOptions
import cameracore.ImageReaderSource
import cameracore.UseCaseOptions

import database.QueryStatement
import database.SerialExecutor

import coroutines.CompletionSignal

import android.database.Cursor
import android.graphics.ImageFormat
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Size
import android.view.Surface

import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.internal.compat.quirk.DeviceQuirks
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import com.google.common.util.concurrent.Futures
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher

import util.CallbackUtils
import util.Checks
import util.CursorUtils
import util.ReaderFactory

import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex

import datastore.DataState
import datastore.DataStoreEngine
import datastore.InitLockBlock

import securestorage.SecureStorage
import securestorage.StorageCallback
import securestorage.StorageResult

import tasks.TaskCallback

import capture.CaptureHolder

import imagepipeline.CaptureInput
import imagepipeline.ImageConsumer
import imagepipeline.JpegMetadataCorrector
import imagepipeline.SafeCloseAction

import executor.DispatchingExecutor
import executor.ExecutorWrapper

import options.ExecutorOptions
import options.TargetOptions

import edge.Edge

import listeners.ImageListener

import readers.ReaderAdapter

import unpacker.CaptureBuilder

import configs.ConfigUnpacker

import plugin.ResultHandler

// The four fields take a different role depending on the constructor used.
class CapturePipeline : StorageCallback, TaskCallback {
    /**
     * Depending on the constructor, this holds the database, storage key, mutex, serial executor,
     * metadata table, capture config, owner or name; nothing records which one.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    var third: Any?

    @JvmField
    val fourth: Any?

    constructor(impl: WorkDatabase_Impl) {
        // getSystemIdInfo and insertSystemIdInfo read only first and second; the two SqlStatement
        // values are stored but not read by any method here.
        first = impl
        second = InsertAdapter(impl, 2)
        third = SqlStatement(impl, 0)
        fourth = SqlStatement(impl, 1)
    }

    /**
     * Encrypts value as SecureStorage.CHARSET bytes with the supplied cipher, stores the Base64
     * text under key and reports success with null. Any exception goes through
     * SecureStorage.recoverFrom, which decides whether the whole write is repeated once.
     */
    override fun onSuccess(o: Any?) {
        // If o is not a StorageCipher, the cast throws before the try block, so result is never
        // notified.
        val cipher = o as StorageCipher
        val value = second as String
        val key = first as String
        val storage = fourth as SecureStorage
        val result = third as StorageResult
        try {
            val editor = storage.preferences.edit()
            // Base64.DEFAULT inserts line breaks into long output. Reads must decode with a
            // compatible flag.
            editor.putString(key, Base64.encodeToString(cipher.encrypt(value.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
            editor.apply()
            // The return skips the recovery path, so a successful write reports exactly once.
            result.success(null)
            return
        } catch (e: Exception) {
            // Retry the write once if the storage could recover from the failure.
            if (SecureStorage.recoverFrom(storage, "write", key, e)) {
                // The retry encrypts the value again with the same cipher and builds a fresh
                // editor instead of reusing the failed one.
                try {
                    val editor = storage.preferences.edit()
                    editor.putString(key, Base64.encodeToString(cipher.encrypt(value.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
                    editor.apply()
                    result.success(null)
                } catch (e1: Exception) {
                    // A second failure reports the retry's exception, not the original one.
                    result.error(e1)
                }
            } else {
                result.error(e)
            }
            return
        }
    }

    /**
     * A failure to obtain the cipher goes straight to the result with no recovery attempt.
     */
    override fun onFailure(e: Exception) {
        (third as StorageResult).error(e)
    }

    /**
     * Requires the main thread. Each surface is closed first, and its reader is closed by
     * SafeCloseAction only after that surface's termination future completes, so a reader is not
     * closed while its surface is still terminating.
     */
    fun release() {
        Threads.checkMainThread()
        val holder = second as CaptureHolder
        // Throws NullPointerException if the capture constructor never set the input edge and
        // reader on the holder.
        val input = Objects.requireNonNull(holder.inputEdge) as CaptureInput
        val reader = Objects.requireNonNull(holder.imageReader) as SafeImageReader
        val secondaryReader = holder.secondaryReader
        val surface = input.surface
        Objects.requireNonNull(surface)
        surface.close()
        val closedSurface = input.surface
        Objects.requireNonNull(closedSurface)
        // The close action runs on the main executor; nonCancellationPropagating keeps
        // cancellation of the returned wrapper from reaching the termination future.
        Futures.nonCancellationPropagating(closedSurface.terminationFuture)
            .addListener(SafeCloseAction(reader, 0), CameraXExecutors.mainThreadExecutor())
        // The postview surface is optional and has no reader of its own, so its close action gets
        // a null reader.
        val postviewSurface = input.postviewSurface
        if (postviewSurface != null) {
            postviewSurface.close()
            Futures.nonCancellationPropagating(input.postviewSurface.terminationFuture)
                .addListener(SafeCloseAction(null, 1), CameraXExecutors.mainThreadExecutor())
        }
        // The secondary surface exists only for the two-format, non-in-memory case; the null check
        // covers in-memory mode, where two formats still produce no secondary surface.
        if (input.outputFormats.size > 1) {
            val secondarySurface = input.secondarySurface
            if (secondarySurface != null) {
                secondarySurface.close()
                Futures.nonCancellationPropagating(input.secondarySurface.terminationFuture)
                    .addListener(SafeCloseAction(secondaryReader, 2), CameraXExecutors.mainThreadExecutor())
            }
        }
    }

    /**
     * A null or empty pending list takes the unlocked readState(false) path; otherwise the state
     * is read inside the coordinator lock through InitLockBlock, which receives this instance.
     */
    suspend fun initialize() {
        val pending = third as List<*>?
        val engine = fourth as DataStoreEngine
        val state: DataState
        if (pending != null && !pending.isEmpty()) {
            state = engine.getCoordinator().lock(InitLockBlock(engine, this, null)) as DataState
        } else {
            state = engine.readState(false)
        }
        // The cache is updated on both paths, after the state has been fully obtained.
        engine.cache.update(state)
    }

    fun getSystemIdInfo(id: GenerationalId): SystemIdRecord? {
        // The 2 is the number of bound parameters; bindings below use 1-based indices matching the
        // two placeholders.
        val statement = QueryStatement.acquire(2, "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?")
        statement.bindString(1, id.workSpecId)
        statement.bindInt(2, id.generation)
        val database: WorkDatabase = first as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        // The query runs only after the suspending-transaction check has passed.
        val cursor: Cursor = database.query(statement)
        val record: SystemIdRecord?
        try {
            // Column indices are resolved before moving the cursor; if a column is missing, the
            // lookup throws and the finally block still closes the cursor and releases the
            // statement.
            val workSpecIdColumn = CursorUtils.getColumnIndexOrThrow(cursor, "work_spec_id")
            val generationColumn = CursorUtils.getColumnIndexOrThrow(cursor, "generation")
            val systemIdColumn = CursorUtils.getColumnIndexOrThrow(cursor, "system_id")
            // Only the first matching row is read; no row yields null, and further rows are
            // ignored.
            if (cursor.moveToFirst()) {
                val workSpecId = cursor.getString(workSpecIdColumn)
                val generation = cursor.getInt(generationColumn)
                val systemId = cursor.getInt(systemIdColumn)
                record = SystemIdRecord(workSpecId, generation, systemId)
            } else {
                record = null
            }
        } finally {
            cursor.close()
            // The statement is released after the cursor closes so that it is not reused while
            // results are still open.
            statement.release()
        }
        return record
    }

    fun insertSystemIdInfo(record: SystemIdRecord) {
        val database: WorkDatabase = first as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        // If insert throws, the exception propagates after endTransaction, and the transaction
        // ends without being marked successful.
        database.beginTransaction()
        try {
            (second as InsertAdapter).insert(record)
            // setTransactionSuccessful() is reached only when insert returns normally, while
            // endTransaction() runs in every case.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    // Runs initialize() at most once; the mutex serialises concurrent callers.
    suspend fun runIfNeeded() {
        // This unlocked check is a fast path; it can see a stale false, which the second check
        // under the lock covers.
        if ((second as CompletionSignal).isCompleted()) {
            return
        }
        val mutex = first as Mutex
        mutex.lock()
        try {
            // A caller that waited on the mutex while another finished initialize() returns here
            // instead of initialising again.
            if ((second as CompletionSignal).isCompleted()) {
                return
            }
            // If initialize() throws, the signal stays incomplete and the finally block releases
            // the mutex, so a later caller retries.
            initialize()
            (second as CompletionSignal).makeCompleting(Unit)
        } finally {
            mutex.unlock(null)
        }
    }

    /**
     * Produces a main-looper Handler, a DispatchingExecutor bound to this instance, and a
     * coroutine dispatcher over a serial executor wrapping the service.
     */
    constructor(service: ExecutorService) {
        third = Handler(Looper.getMainLooper())
        fourth = DispatchingExecutor(3, this)
        first = SerialExecutor(service)
        // second is derived from first, so first must be assigned before this line.
        second = (first as Executor).asCoroutineDispatcher()
    }

    /**
     * Reads a table whose vector fields are located by offset; an offset of 0 means the field is
     * absent and counts as length 0. Each entry gets two chars in second and is inserted into the
     * tree in third.
     */
    constructor(typeface: Typeface, table: MetadataTable) {
        fourth = typeface
        first = table
        third = MetadataNode(1024)
        val listOffset = table.offset(6)
        val listLength: Int
        if (listOffset != 0) {
            val fieldPosition = listOffset + table.position
            val vectorPosition = table.buffer.getInt(fieldPosition) + fieldPosition
            listLength = table.buffer.getInt(vectorPosition)
        } else {
            listLength = 0
        }
        // Two chars per entry leave room for a surrogate pair; for example, 5 entries allocate 10
        // chars.
        second = CharArray(listLength * 2)
        val countOffset = table.offset(6)
        val count: Int
        if (countOffset != 0) {
            val fieldPosition = countOffset + table.position
            val vectorPosition = table.buffer.getInt(fieldPosition) + fieldPosition
            // count reads the same field as listLength, so the loop covers exactly the allocated
            // slots.
            count = table.buffer.getInt(vectorPosition)
        } else {
            count = 0
        }
        for (index in 0 until count) {
            val entry = EmojiEntry(this, index)
            val idItem = entry.getItem()
            val idOffset = idItem.offset(4)
            // An entry without an id field gets codepoint 0.
            val codepoint = if (idOffset != 0) idItem.buffer.getInt(idOffset + idItem.position) else 0
            val charIndex = index * 2
            // A codepoint above 0xFFFF fills both slots at index*2 and index*2+1, while a smaller
            // one fills only the first and leaves the second as the zero char.
            Character.toChars(codepoint, second as CharArray, charIndex)
            val lengthItem = entry.getItem()
            val lengthOffset = lengthItem.offset(16)
            val codepointCount: Int
            if (lengthOffset != 0) {
                val fieldPosition = lengthOffset + lengthItem.position
                val vectorPosition = lengthItem.buffer.getInt(fieldPosition) + fieldPosition
                codepointCount = lengthItem.buffer.getInt(vectorPosition)
            } else {
                codepointCount = 0
            }
            // Throws when an entry's codepoint vector is absent or empty, so lastIndex below is
            // never negative.
            Checks.checkArgument("invalid metadata codepoint length", codepointCount > 0)
            val sizeItem = entry.getItem()
            val sizeOffset = sizeItem.offset(16)
            val codepointsSize: Int
            if (sizeOffset != 0) {
                val fieldPosition = sizeOffset + sizeItem.position
                val vectorPosition = sizeItem.buffer.getInt(fieldPosition) + fieldPosition
                codepointsSize = sizeItem.buffer.getInt(vectorPosition)
            } else {
                codepointsSize = 0
            }
            // Uses the same field as codepointCount; for example, an entry with 3 codepoints is
            // inserted with the range 0 to 2.
            val lastIndex = codepointsSize - 1
            (third as MetadataNode).put(entry, 0, lastIndex)
        }
    }

    /**
     * Must run on the main thread. Fails with IllegalStateException when the config has no option
     * unpacker, and the message uses the target name, or config.toString() when no name is set.
     */
    constructor(
        config: CaptureConfigOptions, size: Size, cameraCharacteristics: CameraCharacteristics, isInMemoryEnabled: Boolean
    ) {
        Threads.checkMainThread()
        first = config
        val configUnpacker = config.retrieveOption(UseCaseOptions.CONFIG_UNPACKER, null) as ConfigUnpacker?
        if (configUnpacker == null) {
            val fallbackName = config.toString()
            val message = "Implementation is missing option unpacker for " +
                (config.retrieveOption(TargetOptions.TARGET_NAME, fallbackName) as String)
            throw IllegalStateException(message)
        }
        val builder = CaptureBuilder(2)
        configUnpacker.unpack(config, builder)
        builder.build()
        second = CaptureHolder(4, false)
        val defaultExecutor = CameraXExecutors.ioExecutor()
        val executor = config.retrieveOption(ExecutorOptions.IO_EXECUTOR, defaultExecutor) as Executor?
        Objects.requireNonNull(executor)
        // The corrector records every device quirk and flags whether the incorrect-JPEG-metadata
        // quirk is among them.
        val quirks = DeviceQuirks.getAll()
        val corrector = JpegMetadataCorrector()
        if (DeviceQuirks.getAll().get(LowMemoryQuirk::class.java) != null) {
            ExecutorWrapper(executor)
        }
        corrector.quirks = quirks
        corrector.hasQuirk = quirks.contains(IncorrectJpegMetadataQuirk::class.java)
        third = corrector
        val outputFormats = ArrayList<Int>()
        val defaultOutputFormat: Int = 0
        // With the default 0, a single format is chosen below; any other value yields the list
        // RAW_SENSOR, JPEG, so the size is 2 and a secondary output is wired.
        if ((config.retrieveOption(ImageInputOptions.OUTPUT_FORMAT, defaultOutputFormat) as Int) != 0) {
            outputFormats.add(ImageFormat.RAW_SENSOR)
            outputFormats.add(ImageFormat.JPEG)
        } else {
            // BUFFER_FORMAT takes precedence. Without it, INPUT_FORMAT is kept only when it is
            // JPEG_R or RAW_SENSOR, and any other value falls back to JPEG.
            val bufferFormat = config.retrieveOption(CaptureConfigOptions.BUFFER_FORMAT, null) as Int?
            val format: Int
            if (bufferFormat != null) {
                format = bufferFormat
            } else {
                val requestedFormat = config.retrieveOption(ImageInputOptions.INPUT_FORMAT, null) as Int?
                format = if (requestedFormat != null && requestedFormat == ImageFormat.JPEG_R) ImageFormat.JPEG_R
                else if (requestedFormat != null && requestedFormat == ImageFormat.RAW_SENSOR) ImageFormat.RAW_SENSOR else ImageFormat.JPEG
            }
            outputFormats.add(format)
        }
        val inputFormat = config.getInputFormat()
        if (config.retrieveOption(CaptureConfigOptions.READER_PROVIDER, null) != null) {
            throw ClassCastException()
        }
        val primaryEdge = Edge()
        val secondaryEdge = Edge()
        val input = CaptureInput(size, inputFormat, outputFormats, isInMemoryEnabled, primaryEdge, secondaryEdge)
        fourth = input
        // second was freshly created above, so this check guards against the holder already
        // carrying an edge or reader.
        Checks.checkState(
            "CaptureNode does not support recreation yet.",
            (second as CaptureHolder).inputEdge == null &&
                (second as CaptureHolder).imageReader == null
        )
        (second as CaptureHolder).inputEdge = input
        // The same callback is registered on every TaggedImageReader built below.
        val callback = NodeCallback(1, second)
        val hasSecondaryOutput = outputFormats.size > 1
        val reader: ImageReaderSource
        val secondaryReader: TaggedImageReader?
        val consumer: NodeConsumer
        // Without in-memory mode, two output formats get two readers of capacity 4 with fixed
        // formats JPEG and RAW_SENSOR, and inputFormat is ignored. In-memory mode always builds a
        // single reader, even with two formats.
        if (!isInMemoryEnabled) {
            val primaryReader: TaggedImageReader
            if (hasSecondaryOutput) {
                primaryReader = TaggedImageReader(size.width, size.height, ImageFormat.JPEG, 4)
                reader = primaryReader
                CallbackUtils.register(callback, primaryReader.captureCallback)
                val rawReader = TaggedImageReader(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
                secondaryReader = rawReader
                CallbackUtils.register(callback, rawReader.captureCallback)
            } else {
                primaryReader = TaggedImageReader(size.width, size.height, inputFormat, 4)
                reader = primaryReader
                CallbackUtils.register(callback, primaryReader.captureCallback)
                secondaryReader = null
            }
            consumer = NodeConsumer(second as CaptureHolder, 1)
        } else {
            val isolatedReader = ReaderFactory.createIsolatedReader(size.width, size.height, inputFormat, 4)
            reader = ReaderAdapter(9, isolatedReader)
            consumer = NodeConsumer(second as CaptureHolder, 2)
            secondaryReader = null
        }
        // Throws if the reader exposes no surface; the edge's surface is wrapped with the fixed
        // size and inputFormat.
        val surface: Surface? = reader.surface
        Objects.requireNonNull(surface)
        // An input surface may be set only once, just as the holder's edge may.
        Checks.checkState("The surface is already set.", input.surface == null)
        input.surface = FixedSurface(surface, size, inputFormat)
        (second as CaptureHolder).imageReader = SafeImageReader(reader)
        // Image-available events are delivered on the main executor, the same thread this
        // constructor and release() require.
        reader.setOnImageAvailableListener(ImageListener(7, second), CameraXExecutors.mainThreadExecutor())
        // Only the non-in-memory two-format path sets secondaryReader, so in-memory mode never
        // wires a secondary surface.
        if (hasSecondaryOutput && secondaryReader != null) {
            val secondarySurface = secondaryReader.surface
            Checks.checkState("The secondary surface is already set.", input.secondarySurface == null)
            input.secondarySurface = FixedSurface(secondarySurface, size, inputFormat)
            (second as CaptureHolder).secondaryReader = SafeImageReader(secondaryReader)
            secondaryReader.setOnImageAvailableListener(ImageListener(7, second), CameraXExecutors.mainThreadExecutor())
        }
        // Consumers are attached last, after the surfaces, readers and listeners are in place.
        primaryEdge.consumer = consumer
        secondaryEdge.consumer = ImageConsumer(0, second)
    }

    /**
     * Stores the values read by onSuccess and onFailure; result sits in third, where both methods
     * expect it.
     */
    constructor(storage: SecureStorage, key: String, value: String, result: StorageResult) {
        fourth = storage
        first = key
        second = value
        third = result
    }

    constructor(owner: Any?, onFirst: (Any?, Any?, Any?) -> Any?, onSecond: (Any?, Any?, Any?) -> Any?, continuation: Continuation<Any?>) {
        first = owner
        // Both functions must be Lambda instances, or construction throws ClassCastException.
        second = onFirst as Lambda<*>
        third = onSecond as Lambda<*>
        fourth = continuation
    }

    /**
     * toList copies the tasks, so later changes to the caller's list do not affect whether
     * initialize() takes the locked path.
     */
    constructor(engine: DataStoreEngine, tasks: List<*>) {
        fourth = engine
        first = Mutex()
        second = CompletionSignal()
        third = tasks.toList()
    }

    /**
     * The handler goes into third and the method name into fourth, unlike the storage
     * constructor's layout for those fields.
     */
    constructor(name: String, arguments: Array<String>, method: String, handler: ResultHandler) {
        first = name
        second = arguments
        fourth = method
        third = handler
    }
}
