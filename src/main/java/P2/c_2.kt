package P2

object c_2 {
    fun a(token: String?, data: Map<String, *>): Boolean = !token.isNullOrEmpty() && token == data["push_token"]
}
