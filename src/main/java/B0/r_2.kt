package B0

import O2.d_2

class r_2(private val kind: Int, private val value: Any?) : Runnable {
    override fun run() {
        when (kind) {
            8 -> {
                val store = d_2.c?.b ?: return
                store.a.edit()
                    .putString("previous_push_token", store.c())
                    .putString("push_token", value as String)
                    .apply()
            }
        }
    }
}
