/*
 * Turns incoming FCM pushes that carry an "id" data key into a BrasarixMessage, taking each field
 * from the data payload first and from the FCM notification part second. The message then passes a
 * chain of filters: a blank id, a validate-only flag, a push token that matches neither the
 * current nor the previous stored token, notifications turned off in the config or system, or a
 * blocked channel each stop it silently. A message that passes is posted with a body click intent
 * and up to two action buttons, and a delivery report is then queued. onNewToken hands a refreshed
 * token to the SDK executor, but only when a config exists and notifications are enabled.
 */
package com.brasarix.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage
import com.brasarix.sdk.internal.BrasarixAction
import com.brasarix.sdk.internal.BrasarixMessage
import com.brasarix.sdk.internal.BrasarixNotificationClickActivity
import com.brasarix.sdk.internal.BrasarixReportWorker
import com.brasarix.sdk.internal.BrasarixSdk
import com.brasarix.sdk.internal.BrasarixTask
import com.brasarix.sdk.internal.ImageLoader
import com.brasarix.sdk.internal.JsonValues
import com.brasarix.sdk.internal.TokenMatcher

import org.json.JSONArray
import org.json.JSONObject

class BrasarixFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val context = applicationContext
        val data = message.data
        // Only Brasarix messages have "id" in the data payload.
        if (!data.containsKey("id")) return
        // Without a stored config the push is dropped before any parsing, so an app that never
        // configured the SDK ignores Brasarix messages.
        val config = BrasarixSdk.loadConfig(context) ?: return

        // Parse the notification part of the message if it has not been parsed yet.
        if (message.notification == null && NotificationParams.isNotification(message.bundle)) {
            val params = NotificationParams(message.bundle)
            val parsed = RemoteMessage.Notification()
            parsed.title = params.getString("gcm.n.title")
            parsed.body = params.getString("gcm.n.body")
            // The Android-specific link is preferred; TextUtils.isEmpty treats both null and "" as
            // missing, so an empty link_android falls back to the generic link.
            var link = params.getString("gcm.n.link_android")
            if (TextUtils.isEmpty(link)) {
                link = params.getString("gcm.n.link")
            }
            parsed.link = if (!TextUtils.isEmpty(link)) Uri.parse(link) else null
            parsed.imageUrl = params.getString("gcm.n.image")
            message.notification = parsed
        }

        // Parse the brasarix message from the FCM data payload.
        val notification = message.notification
        val brasarixId = data["id"]
        // The key is known to exist, but its value may still be blank; that gives null, and the
        // return at 103 drops the message.
        val brasarixMessage = if (brasarixId.isNullOrBlank()) null else BrasarixMessage(
            id = brasarixId,
            title = data["title"] ?: notification?.title.orEmpty(),
            actions = data["actions"]
                ?.let { s ->
                    runCatching {
                        // Malformed JSON makes runCatching return an empty list. Entries that are
                        // not objects, or that lack a non-blank action or title, are skipped one
                        // by one without dropping the rest.
                        val arr = JSONArray(s)
                        buildList {
                            for (i in 0 until arr.length()) {
                                val item = arr.optJSONObject(i) ?: continue
                                val key = item.optString("action").takeIf { it.isNotBlank() } ?: continue
                                val label = item.optString("title").takeIf { it.isNotBlank() } ?: continue
                                // The two fixed button keys take their URLs from top-level data
                                // entries, not from the array item; any other action uses the
                                // item's own url, and a blank url becomes null.
                                val btnUrl = when (key) {
                                    "btn-left" -> data["btnLeftUrl"]
                                    "btn-right" -> data["btnRightUrl"]
                                    else -> item.optString("url").takeIf { u -> u.isNotBlank() }
                                }
                                add(BrasarixAction(action = key, label = label, url = btnUrl))
                            }
                        }
                    }.getOrDefault(emptyList())
                }
                ?: emptyList(),
            body = data["body"] ?: notification?.body,
            url = data["url"] ?: notification?.link?.toString(),
            image = data["image"]
                ?: notification?.imageUrl?.let { Uri.parse(it) }?.toString(),
            icon = data["icon"],
            badge = data["badge"],
            ackUrl = data["ackUrl"],
            clickAckUrl = data["clickAckUrl"],
            tag = data["collapse_id"] ?: data["tag"],
            silent = data["silent"] == "true",
            additionalData = data["additional_data"]
                ?.takeIf { it.isNotBlank() }
                ?.let { s ->
                    runCatching {
                        // Each value passes through JsonValues.toPlain; any parse failure leaves
                        // additionalData as an empty map rather than failing the whole message.
                        val obj = JSONObject(s)
                        buildMap {
                            obj.keys().forEach { k -> put(k, JsonValues.toPlain(obj.opt(k))) }
                        }
                    }.getOrDefault(emptyMap())
                }
                ?: emptyMap(),
            data = data.toMap(),
        )
        brasarixMessage ?: return

        // Validate-only messages are not displayed.
        val isValidateOnly = brasarixMessage.data["validate_only"] == "true"
        if (isValidateOnly) return

        // Verify current or previous push token matches the one in the message.
        val verified = TokenMatcher.matches(config.tokens.pushToken(), brasarixMessage.data) ||
            TokenMatcher.matches(config.tokens.preferences.getString("previous_push_token", null), brasarixMessage.data)
        // Either match is enough, so a message addressed to the stored previous token is still
        // shown after the token has changed.
        if (!verified) return

        val channelConfig = config.notifications
        // When showNotifications is off, nothing is posted and no delivery report is sent.
        if (!channelConfig.showNotifications) return

        val appContext = context.applicationContext
        val apiLevel = Build.VERSION.SDK_INT
        val channelId = channelConfig.channelId

        if (apiLevel >= Build.VERSION_CODES.O) {
            val manager =
                appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, so later changes to channelName or importance
            // in the config do not reach a channel that was already created.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        channelConfig.channelName,
                        channelConfig.importance,
                    )
                )
            }
        }

        if (!BrasarixSdk.areNotificationsEnabled(appContext)) return
        if (apiLevel >= Build.VERSION_CODES.O) {
            val manager =
                appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(channelId)
            // A channel the user has set to IMPORTANCE_NONE drops the message before it is built,
            // and no delivery is reported.
            if (channel != null &&
                channel.importance == NotificationManager.IMPORTANCE_NONE
            ) {
                return
            }
        }

        // The label is used only as the title fallback when the message title is blank.
        val appName = runCatching {
            appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
        }.getOrDefault("Brasarix")

        // collapse_id or tag groups messages; without either, the message id keeps each
        // notification separate.
        val tag = brasarixMessage.tag?.takeIf { !it.isNullOrBlank() } ?: brasarixMessage.id
        // The mask clears the sign bit, for example a hash of -5 becomes 2147483643. notify keys
        // on the tag and id together, so equal tags replace each other, and two different tags
        // with the same hash still stay apart.
        val notificationId =
            (tag.hashCode() and 0x7FFFFFFF)
        // A smallIcon of 0 counts as unset and falls back to the system info icon.
        val smallIcon = channelConfig.smallIcon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        // Action intents use notificationId + index + 1 as their request codes, so they do not
        // overwrite this body intent.
        val clickIntent = BrasarixNotificationClickActivity.createPendingIntent(
            context = appContext,
            requestCode = notificationId,
            brasarixId = brasarixMessage.id,
            clickAckUrl = brasarixMessage.clickAckUrl,
            url = brasarixMessage.url,
            eventType = "body",
        )
        // BigTextStyle is the default and is replaced below when an image loads. setOnlyAlertOnce
        // means a tagged update that replaces an earlier notification does not sound again.
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(brasarixMessage.title.ifBlank { appName })
            .setContentText(brasarixMessage.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(brasarixMessage.body))
            .setAutoCancel(true)
            .setContentIntent(clickIntent)
            .setPriority(
                if (brasarixMessage.silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH
            )
            .setSilent(brasarixMessage.silent)
            .setOnlyAlertOnce(!brasarixMessage.tag.isNullOrBlank())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .apply {
                channelConfig.accentColor?.let { setColor(it) }
                // Images load synchronously on the messaging thread. The icon becomes the large
                // icon only when the image is null, and bigLargeIcon(null) hides the large icon in
                // the expanded picture view.
                ImageLoader.load(brasarixMessage.image)?.let { image ->
                    setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon(null as android.graphics.Bitmap?)
                    )
                } ?: ImageLoader.load(brasarixMessage.icon)?.let(::setLargeIcon)
                // Only the first two parsed actions get buttons. Each falls back to the message
                // url when its own url is null or blank, and sends its action key as the event
                // type.
                brasarixMessage.actions.take(2).forEachIndexed { index, action ->
                    val actionIntent = BrasarixNotificationClickActivity.createPendingIntent(
                        context = appContext,
                        requestCode = notificationId + index + 1,
                        brasarixId = brasarixMessage.id,
                        clickAckUrl = brasarixMessage.clickAckUrl,
                        url = action.url?.takeIf { it.isNotBlank() } ?: brasarixMessage.url,
                        eventType = action.action,
                    )
                    // An icon id of 0 adds the button without an icon.
                    addAction(0, action.label, actionIntent)
                }
            }

        try {
            // The delivery report runs only after notify returns, so a RuntimeException from
            // posting also skips the report.
            NotificationManagerCompat.from(appContext).notify(tag, notificationId, builder.build())
            // Notify the Brasarix server that the message was delivered to the device.
            BrasarixReportWorker.report(appContext, brasarixMessage.ackUrl, brasarixMessage.id, "delivery")
        } catch (error: RuntimeException) {
            // Failures while posting or reporting are ignored.
        }
    }

    override fun onNewToken(token: String) {
        val context = applicationContext
        // Refreshed tokens are not forwarded while the SDK is unconfigured or notifications are
        // disabled.
        if (BrasarixSdk.loadConfig(context) == null || !BrasarixSdk.areNotificationsEnabled(context)) return

        // The task runs on the SDK executor, so onNewToken returns without waiting for it.
        BrasarixSdk.executor.execute(BrasarixTask(8, token))
    }
}
