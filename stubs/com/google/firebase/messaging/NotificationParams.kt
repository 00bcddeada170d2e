// Stand-in for Firebase Cloud Messaging's notification parameters over a received Bundle.
package com.google.firebase.messaging

import android.os.Bundle

class NotificationParams(private val bundle: Bundle) {
    fun getString(key: String): String? = bundle.getString(key)

    companion object {
        @JvmStatic
        fun isNotification(bundle: Bundle): Boolean = bundle.keySet().any { it.startsWith("gcm.n.") }
    }
}
