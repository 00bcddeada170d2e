/*
 * Turns notification taps into a click report plus a URL launch: createPendingIntent packs the
 * message id, click ack URL, target URL and event name into extras, and onCreate reads them back,
 * queues the report, opens the URL if there is one and finishes at once. Reports go out as JSON
 * POSTs on the SDK's single background executor.
 */
package com.brasarix.sdk.internal

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BrasarixNotificationClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        // Only queues work, so the URL opens without waiting on the network; a null or blank ack
        // URL sends nothing.
        BrasarixReportWorker.report(
            this, intent.getStringExtra("clickAckUrl"), intent.getStringExtra("brasarixId"), intent.getStringExtra("eventType")
        )
        if (!url.isNullOrBlank()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    companion object {
        fun createPendingIntent(
            context: Context, requestCode: Int, brasarixId: String, clickAckUrl: String?, url: String?, eventType: String,
        ): PendingIntent {
            val intent = Intent(context, BrasarixNotificationClickActivity::class.java)
                .putExtra("brasarixId", brasarixId)
                .putExtra("clickAckUrl", clickAckUrl)
                .putExtra("url", url)
                .putExtra("eventType", eventType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // PendingIntents match on requestCode plus the intent without its extras, and
            // FLAG_UPDATE_CURRENT overwrites the extras of a match, so each tap target needs its
            // own requestCode or it opens with the extras written last.
            return PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}

object BrasarixReportWorker {
    fun report(context: Context, url: String?, brasarixId: String?, event: String?) {
        if (url.isNullOrBlank()) return
        BrasarixSdk.executor.execute {
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // org.json drops a key whose value is null, so a null id or event is left out; id
                // "m1" with event "delivery" gives {"id":"m1","event":"delivery"}.
                val body = JSONObject().put("id", brasarixId).put("event", event).toString()
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading the response code sends the request and waits for the reply; runCatching
                // swallows any failure, so a report is tried once and never rethrown.
                connection.responseCode
                connection.disconnect()
            }
        }
    }
}
