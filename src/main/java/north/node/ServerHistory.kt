package north.node

/** A page of the history. */
data class ServerHistory(
    val tip: Int,
    val tipHash: String,
    val moves: List<ServerMove>,
    val complete: Boolean,
    /** Optional revision this was read at. */
    val revision: Long? = null
)
