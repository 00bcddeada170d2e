package O2

class h_2(
    id: String,
    title: String,
    body: String?,
    url: String?,
    image: String?,
    icon: String?,
    badge: String?,
    ackUrl: String?,
    clickAckUrl: String?,
    tag: String?,
    silent: Boolean,
    additionalData: Map<String, Any?>,
    actions: List<i_2>,
    data: Map<String, String>,
) {
    @JvmField val a = id
    @JvmField val b = title
    @JvmField val c = body
    @JvmField val d = url
    @JvmField val e = image
    @JvmField val f = icon
    @JvmField val g = badge
    @JvmField val h = ackUrl
    @JvmField val i = clickAckUrl
    @JvmField val j = tag
    @JvmField val k = silent
    @JvmField val l = additionalData
    @JvmField val m = actions
    @JvmField val n = data
}

class i_2(action: String, label: String, url: String?) {
    @JvmField val a = action
    @JvmField val b = label
    @JvmField val c = url
}
