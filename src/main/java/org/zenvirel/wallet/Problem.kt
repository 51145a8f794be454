/*
 * Turns any thrown error into a Problem, which is a Kind plus a detail string. The companion's of
 * sorts the throwable by type. A PlanError is sorted by its reason and a NodeError by its HTTP
 * status. Anything unmatched becomes UNEXPECTED, with the exception's simple class name as its
 * detail.
 */
package org.zenvirel.wallet

import android.security.keystore.KeyPermanentlyInvalidatedException
import north.core.PlanError
import north.node.NodeError

/**
 * What went wrong: a kind, and a detail that may be empty.
 */
data class Problem(val kind: Kind, val detail: String = "") {

    enum class Kind {
        UNREACHABLE, TIMEOUT, BUSY, LOGIN, NOT_ALLOWED, NODE, OTHER_CHAIN, FOREIGN_OUTPUTS,
        STORE, UNEXPECTED,
        BAD_ADDRESS, BAD_AMOUNT, NOTHING_TO_SPEND, NOT_ENOUGH, FEE_RATE, TOO_MANY_INPUTS,
        WRONG_WORDS, BAD_WORDS, REJECTED, UNLOCK, IN_WAITING_PAYMENT, UNSURE, KEY_GONE,
        WORDS_EXIST, WALLET_FILE, BAD_PRICE,
        TOO_MANY_WAITING, EARLIER_PAYMENT, OUTCOME_OPEN, REFUSED_KEPT, TOO_MANY_COINS,
        REFUSED_NO_ROOM, NO_ROOM,
        PAPER_REFUSED,
        MOVING,
    }

    companion object {
        fun of(t: Throwable): Problem = when (t) {
            is EngineError -> Problem(t.kind, t.detail)
            is PlanError -> when (t.reason) {
                PlanError.Reason.NOTHING_TO_SPEND -> Problem(Kind.NOTHING_TO_SPEND)
                PlanError.Reason.AMOUNT_TOO_SMALL -> Problem(Kind.BAD_AMOUNT)
                // Of the PlanError reasons, only NOT_ENOUGH carries a detail: the available
                // amount, passed through Format.coins.
                PlanError.Reason.NOT_ENOUGH -> Problem(Kind.NOT_ENOUGH, Format.coins(t.availableSat))
                PlanError.Reason.FEE_RATE -> Problem(Kind.FEE_RATE)
                PlanError.Reason.TOO_MANY_INPUTS -> Problem(Kind.TOO_MANY_INPUTS)
            }
            is NodeError -> when {
                // These checks run in order. A TIMEOUT code with status 0 must be tested before
                // the general status-0 case, or it would map to UNREACHABLE.
                t.httpStatus == 0 && t.code == NodeError.TIMEOUT -> Problem(Kind.TIMEOUT)
                t.httpStatus == 0 -> Problem(Kind.UNREACHABLE, t.message ?: "")
                t.httpStatus == 401 -> Problem(Kind.LOGIN)
                t.httpStatus == 403 -> Problem(Kind.NOT_ALLOWED)
                // Both 429 and 503 map to BUSY. Any other status, such as 500, falls through to
                // NODE with the error's message.
                t.httpStatus == 429 || t.httpStatus == 503 -> Problem(Kind.BUSY)
                else -> Problem(Kind.NODE, t.message ?: "")
            }
            is KeyPermanentlyInvalidatedException, is KeyGone -> Problem(Kind.KEY_GONE)
            else -> Problem(Kind.UNEXPECTED, t.javaClass.simpleName)
        }
    }
}
