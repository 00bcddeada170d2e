/*
 * Loads the SDK configuration from manifest meta-data, keeps the latest one where background tasks
 * can read it, and owns the single-thread executor on which queued work runs one task at a time in
 * submission order.
 */
package com.brasarix.sdk.internal

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BrasarixSdk {
    private const val PREFIX = "com.brasarix.sdk."

    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Volatile so that a config set by loadConfig on one thread is seen by tasks running on the
     * executor thread.
     */
    @Volatile
    @JvmField
    var lastConfig: BrasarixConfig? = null

    fun loadConfig(context: Context): BrasarixConfig? {
        // Without a meta-data bundle or a channel_id entry there is no config, and lastConfig
        // keeps its old value.
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return null
        val channelId = meta.getString(PREFIX + "channel_id") ?: return null
        // getString with a default also covers a key mapped to null, so the channel name falls
        // back to the channel id; containsKey keeps an absent accent colour, null, apart from any
        // stored value, 0 included.
        val notifications = NotificationConfig(
            showNotifications = meta.getBoolean(PREFIX + "show_notifications", true),
            channelId = channelId,
            channelName = meta.getString(PREFIX + "channel_name", channelId),
            importance = meta.getInt(PREFIX + "importance", NotificationManager.IMPORTANCE_DEFAULT),
            smallIcon = meta.getInt(PREFIX + "small_icon", 0),
            accentColor = if (meta.containsKey(PREFIX + "accent_color")) meta.getInt(PREFIX + "accent_color") else null,
        )
        // Tokens live in a private preferences file of their own.
        val tokens = TokenStore(context.getSharedPreferences("brasarix", Context.MODE_PRIVATE))
        return BrasarixConfig(notifications, tokens).also { lastConfig = it }
    }

    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

class BrasarixConfig(@JvmField val notifications: NotificationConfig, @JvmField val tokens: TokenStore)

class NotificationConfig(
    @JvmField val showNotifications: Boolean,
    @JvmField val channelId: String,
    @JvmField val channelName: String,
    @JvmField val importance: Int,
    @JvmField val smallIcon: Int,
    @JvmField val accentColor: Int?,
)

class TokenStore(@JvmField val preferences: SharedPreferences) {
    fun pushToken(): String? = preferences.getString("push_token", null)
}
