/*
 * Plain holders for a parsed push message and its action buttons; @JvmField exposes each property
 * as a public field for Java callers, and nullable fields mark content a message may omit.
 */
package com.brasarix.sdk.internal

class BrasarixMessage(
    @JvmField val id: String,
    @JvmField val title: String,
    @JvmField val body: String?,
    @JvmField val url: String?,
    @JvmField val image: String?,
    @JvmField val icon: String?,
    @JvmField val badge: String?,
    @JvmField val ackUrl: String?,
    @JvmField val clickAckUrl: String?,
    @JvmField val tag: String?,
    @JvmField val silent: Boolean,
    @JvmField val additionalData: Map<String, Any?>,
    @JvmField val actions: List<BrasarixAction>,
    @JvmField val data: Map<String, String>,
)

class BrasarixAction(@JvmField val action: String, @JvmField val label: String, @JvmField val url: String?)
