package north.node

/** The server's verdict, with an optional reason. */
data class ServerVerdict(
    val allowed: Boolean,
    val reason: String?
)
