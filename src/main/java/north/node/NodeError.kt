package north.node

/**
 * [code] stays null where no code was read, as in [shaped].
 */
class NodeError(val httpStatus: Int, val code: Int?, message: String) : Exception(message) {
    companion object {
        /** Code used when the server gave no answer before the time limit. */
        const val TIMEOUT = -1
    }
}
