package north.node

/** Relevant block hashes up to a given height. */
data class RelevantBlocks(
    val toHeight: Int,
    val hashes: List<String>
)
