package c2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object f0_2 {
    fun a(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { a(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { a(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

object k0_2 {
    fun a(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}
