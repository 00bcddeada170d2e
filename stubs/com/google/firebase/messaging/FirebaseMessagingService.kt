// Stand-in for Firebase Cloud Messaging's service base class and received message: the service sets the message's
// notification, which the library keeps private.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(@JvmField val bundle: Bundle) {
    @JvmField
    var notification: Notification? = null

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in setOf("from", "message_type", "collapse_key") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    class Notification {
        @JvmField var title: String? = null
        @JvmField var body: String? = null
        @JvmField var imageUrl: String? = null
        @JvmField var link: Uri? = null
    }
}
