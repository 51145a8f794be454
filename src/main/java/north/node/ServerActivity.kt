package north.node

/** The used-address set reported by the server. */
data class ServerActivity(
    val tip: Int,
    val tipHash: String,
    val used: Set<String>,
    val revision: Long? = null
)
