/*
 * Robolectric tests for the Firebase messaging service: a loopback HTTP server records each ack
 * POST as path and body, send delivers a RemoteMessage built from string pairs and returns the
 * notification it posted, and token stores a push token first. Each send and token call waits for
 * the SDK executor so background work has finished before asserting.
 */
package com.brasarix.sdk

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.brasarix.sdk.internal.BrasarixNotificationClickActivity
import com.brasarix.sdk.internal.BrasarixSdk
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val reports = LinkedBlockingQueue<String>()
    /**
     * Port 0 takes any free port, read back into base; status 204 with length -1 answers with no
     * body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            reports.add(exchange.requestURI.path + " " + String(exchange.requestBody.readAllBytes()))
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val service = Robolectric.buildService(BrasarixFirebaseMessagingService::class.java).create().get()
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    @After
    fun stop() = server.stop(0)

    /**
     * The executor runs one task at a time in order, so waiting on an empty task waits for every
     * task queued before it.
     */
    private fun flush() = BrasarixSdk.executor.submit {}.get()

    private fun send(vararg pairs: Pair<String, String>): Notification? {
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        flush()
        // Cancelling all makes lastOrNull see only the next send's notification.
        return shadowOf(manager).allNotifications.lastOrNull().also { manager.cancelAll() }
    }

    private fun token(token: String) {
        service.onNewToken(token)
        flush()
    }

    @Test
    fun showsMessageAndReportsDelivery() {
        token("t1")
        // The entry without an "action" key is expected to be dropped, and of the rest only A and
        // B shown.
        val actions = """[{"action":"a","title":"A"},{"title":"no key"},{"action":"b","title":"B"},{"action":"c","title":"C"}]"""
        val shown = send("id" to "m1", "push_token" to "t1", "title" to "Hi", "body" to "Text", "actions" to actions, "ackUrl" to "$base/ack")!!
        assertEquals("brasarix", shown.channelId)
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("A", "B"), shown.actions.map { it.title.toString() })
        // Delivery is reported to ackUrl with the message id and event "delivery".
        assertEquals("/ack {\"id\":\"m1\",\"event\":\"delivery\"}", reports.poll(5, TimeUnit.SECONDS))
        // Without a title the notification uses a fallback title and takes its text from the
        // gcm.n.body key.
        val untitled = send("id" to "m2", "push_token" to "t1", "gcm.n.body" to "From FCM")!!
        assertEquals("Brasarix Demo", untitled.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("From FCM", untitled.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A message without an id posts nothing.
        assertEquals(null, send("push_token" to "t1", "title" to "no id"))
    }

    @Test
    fun newTokenKeepsThePreviousOne() {
        token("t1")
        token("t2")
        // After t1 then t2, messages for either token are shown, since the old token is kept as
        // previous; t3 matches neither.
        assertEquals("old", send("id" to "m1", "push_token" to "t1", "title" to "old")?.extras?.getString(Notification.EXTRA_TITLE))
        assertEquals("new", send("id" to "m2", "push_token" to "t2", "title" to "new")?.extras?.getString(Notification.EXTRA_TITLE))
        assertEquals(null, send("id" to "m3", "push_token" to "t3", "title" to "other"))
    }

    @Test
    fun tapReportsClickAndOpensUrl() {
        token("t1")
        val actions = """[{"action":"btn-left","title":"Left"},{"action":"more","title":"More","url":"https://example.org/more"}]"""
        val shown = send(
            "id" to "m1", "push_token" to "t1", "url" to "https://example.org/", "btnLeftUrl" to "https://example.org/left",
            "actions" to actions, "clickAckUrl" to "$base/click",
        )!!
        // Each tap is replayed by starting the click activity with the PendingIntent's saved
        // intent and reading the URL it opens.
        val opened = listOf(shown.contentIntent, shown.actions[0].actionIntent, shown.actions[1].actionIntent).map { tap ->
            val activity = Robolectric.buildActivity(BrasarixNotificationClickActivity::class.java, shadowOf(tap).savedIntent)
                .create().get()
            shadowOf(activity).nextStartedActivity.dataString
        }
        // The first button, "btn-left", opens btnLeftUrl, while "more" opens its own url.
        assertEquals(listOf("https://example.org/", "https://example.org/left", "https://example.org/more"), opened)
        flush()
        // Clicks are reported in tap order with events body, btn-left and more.
        assertEquals(
            listOf("body", "btn-left", "more").map { "/click {\"id\":\"m1\",\"event\":\"$it\"}" },
            List(3) { reports.poll(5, TimeUnit.SECONDS) },
        )
    }
}
