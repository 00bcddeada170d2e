package listutils

object Lists {
    fun toList(items: List<*>): MutableList<Any?> = ArrayList(items)
}
