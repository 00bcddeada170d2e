/*
 * Two Robolectric tests print what the code under test does. PushExample passes a token and a JSON
 * message to the messaging service, waiting on the SDK executor after each, then prints the posted
 * notification, its actions and what a tap opens. PipelineExample stores system ids for two
 * generations of one work id and reads back three.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import app.capture.pipeline.CapturePipeline
import app.capture.pipeline.GenerationalId
import app.capture.pipeline.SystemIdRecord
import androidx.work.impl.WorkDatabase_Impl
import com.brasarix.sdk.BrasarixFirebaseMessagingService
import com.brasarix.sdk.internal.BrasarixNotificationClickActivity
import com.brasarix.sdk.internal.BrasarixSdk
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushExample {
    @Test
    fun run() {
        val service = Robolectric.buildService(BrasarixFirebaseMessagingService::class.java).create().get()
        service.onNewToken(System.getProperty("token"))
        // Getting an empty task waits until the executor reaches it, so work queued earlier is
        // done if tasks run in order.
        BrasarixSdk.executor.submit {}.get()
        val json = JSONObject(File(System.getProperty("message")).readText())
        // Every top-level JSON key becomes a string extra; getString turns numbers or nested
        // objects into text.
        service.onMessageReceived(RemoteMessage(Bundle().apply { json.keys().forEach { putString(it, json.getString(it)) } }))
        BrasarixSdk.executor.submit {}.get()
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
        if (posted == null) return println("No notification was posted")
        println("Posted on channel ${posted.channelId}: ${posted.extras.getString(Notification.EXTRA_TITLE)} - ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        posted.actions?.forEach { println("Action: ${it.title}") }
        // Replays the tap using the notification's content intent.
        val tap = Robolectric.buildActivity(BrasarixNotificationClickActivity::class.java, shadowOf(posted.contentIntent).savedIntent)
        println("The tap opens: ${shadowOf(tap.create().get()).nextStartedActivity?.dataString ?: "nothing"}")
        BrasarixSdk.executor.submit {}.get()
    }
}

@RunWith(RobolectricTestRunner::class)
class PipelineExample {
    @Test
    fun run() {
        val pipeline = CapturePipeline(WorkDatabase_Impl(RuntimeEnvironment.getApplication()))
        pipeline.insertSystemIdInfo(SystemIdRecord("upload-photos", 0, 7))
        pipeline.insertSystemIdInfo(SystemIdRecord("upload-photos", 1, 8))
        // Generation 2 has no stored row, so its line shows a missing lookup.
        for (generation in 0..2) {
            println("upload-photos generation $generation: ${pipeline.getSystemIdInfo(GenerationalId("upload-photos", generation))}")
        }
    }
}
