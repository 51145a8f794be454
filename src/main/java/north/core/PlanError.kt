package north.core

/** Why a transaction cannot be built. */
class PlanError(val reason: Reason, val availableSat: Long = 0L) : Exception(reason.name) {
    /**
     * The reason's name also serves as the exception message.
     */
    enum class Reason {
        NOTHING_TO_SPEND,
        AMOUNT_TOO_SMALL,
        NOT_ENOUGH,
        FEE_RATE,
        TOO_MANY_INPUTS,
    }
}
