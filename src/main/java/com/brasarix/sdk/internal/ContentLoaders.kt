/*
 * Converts org.json trees into plain Kotlin maps and lists, and fetches a bitmap from a URL.
 */
package com.brasarix.sdk.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object JsonValues {
    /**
     * Recurses through nested values: {"a":[1,null]} becomes mapOf("a" to listOf(1, null)), with
     * map keys in the order keys() yields them.
     */
    fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

object ImageLoader {
    fun load(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        // Blocking network read; any failure, or bytes BitmapFactory cannot decode, yields null.
        return runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}
