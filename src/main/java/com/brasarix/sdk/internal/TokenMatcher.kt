/*
 * True only for a non-empty token equal to the message's push_token entry.
 */
package com.brasarix.sdk.internal

object TokenMatcher {
    fun matches(token: String?, data: Map<String, *>): Boolean = !token.isNullOrEmpty() && token == data["push_token"]
}
