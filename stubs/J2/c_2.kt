// Stand-in for Firebase Cloud Messaging's notification parameters over a received Bundle.
package J2

import android.os.Bundle

class c_2(private val bundle: Bundle) {
    fun J(key: String): String? = bundle.getString(key)

    companion object {
        @JvmStatic
        fun L(bundle: Bundle): Boolean = bundle.keySet().any { it.startsWith("gcm.n.") }
    }
}
