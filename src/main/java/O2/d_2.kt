package O2

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object d_2 {
    private const val PREFIX = "com.brasarix.sdk."

    @JvmField
    val b: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    @JvmField
    var c: a_2? = null

    fun f(context: Context): a_2? {
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return null
        val channelId = meta.getString(PREFIX + "channel_id") ?: return null
        val channel = b_2(
            d = meta.getBoolean(PREFIX + "show_notifications", true),
            f = channelId,
            g = meta.getString(PREFIX + "channel_name", channelId),
            h = meta.getInt(PREFIX + "importance", NotificationManager.IMPORTANCE_DEFAULT),
            i = meta.getInt(PREFIX + "small_icon", 0),
            j = if (meta.containsKey(PREFIX + "accent_color")) meta.getInt(PREFIX + "accent_color") else null,
        )
        val store = c_2(context.getSharedPreferences("brasarix", Context.MODE_PRIVATE))
        return a_2(channel, store).also { c = it }
    }

    fun a(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

class a_2(@JvmField val a: b_2, @JvmField val b: c_2)

class b_2(
    @JvmField val d: Boolean,
    @JvmField val f: String,
    @JvmField val g: String,
    @JvmField val h: Int,
    @JvmField val i: Int,
    @JvmField val j: Int?,
)

class c_2(@JvmField val a: SharedPreferences) {
    fun c(): String? = a.getString("push_token", null)
}
