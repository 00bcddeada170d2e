// Stand-in for Firebase Cloud Messaging's service base class and received message, which can't be had here.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: v_2) {}

    open fun onNewToken(token: String) {}
}

class v_2(@JvmField val a: Bundle) {
    @JvmField
    var c: w_2? = null

    fun a(): Map<String, String> = a.keySet()
        .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in setOf("from", "message_type", "collapse_key") }
        .mapNotNull { key -> a.getString(key)?.let { key to it } }
        .toMap()
}

class w_2 {
    @JvmField var W: String? = null
    @JvmField var X: String? = null
    @JvmField var Y: String? = null
    @JvmField var Z: Uri? = null
}
