package north.node

/** One history entry. */
data class ServerMove(
    val txid: String,
    val netSat: Long,
    val feeSat: Long?,
    val height: Int?,
    val confirmations: Int,
    val time: Long?
)
