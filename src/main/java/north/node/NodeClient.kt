package north.node

/**
 * Run [block] against the node's answer.
 *
 * Any exception other than a [NodeError] is reported as an answer in an unknown form, naming
 * [what] was being read.
 */
inline fun <T> shaped(what: String, block: () -> T): T = try {
    block()
} catch (error: NodeError) {
    // A refusal the node wrote out itself passes through unchanged.
    throw error
} catch (e: Exception) {
    // Status 200 marks an answer that arrived but could not be read.
    throw NodeError(
        httpStatus = 200,
        code = null,
        message = "the node sent an answer in an unknown form ($what)",
    )
}
