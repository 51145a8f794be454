package north.core

/**
 * Choosing the coins, the outputs and the fee of a spend before anything is signed.
 *
 * Coins are taken in a fixed order: the prior ones first, then the largest, ties by outpoint, so
 * the same coins always give the same plan. The fee is the rate times [Spend.vsize] of the shape.
 */
object Planner {
    /** The smallest output made; anything below it is refused or, as change, left to the fee. */
    private const val DUST = 330L

    /** The fee rates accepted, in sat/vB. */
    private const val MIN_FEE_RATE = 1L
    private const val MAX_FEE_RATE = 10_000L

    /** The most inputs one transaction takes. */
    private const val MAX_INPUTS = 500

    /**
     * Everything worth spending to [script]. Coins that cost more to spend than they hold, and
     * coins past [MAX_INPUTS], are left behind.
     */
    fun sweep(coins: List<Unspent>, script: ByteArray, feeRate: Long, prior: List<Unspent> = emptyList()): Plan {
        val (order, first) = ordered(coins, prior, feeRate)
        val (count, net) = best(order, first, feeRate, listOf(script))
        if (net < DUST) throw PlanError(PlanError.Reason.AMOUNT_TOO_SMALL)
        return plan(order.take(count), listOf(Payment(script, net)), 0L, order.size - count)
    }

    /**
     * [amountSat] to [script], with change to [changeScript] when the change is at least [DUST];
     * a smaller change goes to the fee.
     */
    fun pay(
        coins: List<Unspent>,
        script: ByteArray,
        amountSat: Long,
        feeRate: Long,
        changeScript: ByteArray,
        prior: List<Unspent> = emptyList(),
    ): Plan {
        if (amountSat < DUST) throw PlanError(PlanError.Reason.AMOUNT_TOO_SMALL)
        val (order, first) = ordered(coins, prior, feeRate)
        var total = order.take(first - 1).sumOf { it.amountSat }
        for (count in first..minOf(order.size, MAX_INPUTS)) {
            total += order[count - 1].amountSat
            // Compared after subtracting, so a huge amount cannot overflow the sum.
            if (total < amountSat || total - feeRate * Spend.vsize(count, listOf(script)) < amountSat) continue
            val inputs = order.take(count)
            val change = total - amountSat - feeRate * Spend.vsize(count, listOf(script, changeScript))
            return if (change >= DUST) {
                plan(inputs, listOf(Payment(script, amountSat), Payment(changeScript, change)), change, 0)
            } else {
                plan(inputs, listOf(Payment(script, amountSat)), 0L, 0)
            }
        }
        // Enough in all the coins, but not within the input cap.
        val all = order.sumOf { it.amountSat }
        if (order.size > MAX_INPUTS && all - feeRate * Spend.vsize(order.size, listOf(script)) >= amountSat) {
            throw PlanError(PlanError.Reason.TOO_MANY_INPUTS)
        }
        val (_, net) = best(order, first, feeRate, listOf(script))
        throw PlanError(PlanError.Reason.NOT_ENOUGH, if (net >= DUST) net else 0L)
    }

    /**
     * [keepSat] to [toScript] and everything else worth spending to [restScript]; the rest is the
     * plan's change.
     */
    fun split(coins: List<Unspent>, toScript: ByteArray, keepSat: Long, feeRate: Long, restScript: ByteArray): Plan {
        if (keepSat < DUST) throw PlanError(PlanError.Reason.AMOUNT_TOO_SMALL)
        val (order, first) = ordered(coins, emptyList(), feeRate)
        val (count, net) = best(order, first, feeRate, listOf(toScript, restScript))
        // What could be kept is what leaves a rest of DUST.
        if (net < keepSat) throw PlanError(PlanError.Reason.NOT_ENOUGH, maxOf(net - DUST, 0L))
        val rest = net - keepSat
        if (rest < DUST) throw PlanError(PlanError.Reason.AMOUNT_TOO_SMALL)
        return plan(order.take(count), listOf(Payment(toScript, keepSat), Payment(restScript, rest)), rest, order.size - count)
    }

    /** The coins in the order they are taken, and how many must be taken (at least one). */
    private fun ordered(coins: List<Unspent>, prior: List<Unspent>, feeRate: Long): Pair<List<Unspent>, Int> {
        if (feeRate !in MIN_FEE_RATE..MAX_FEE_RATE) throw PlanError(PlanError.Reason.FEE_RATE)
        val must = prior.distinctBy { it.txid to it.vout }
        val taken = must.map { it.txid to it.vout }.toSet()
        val rest = coins.distinctBy { it.txid to it.vout }.filter { (it.txid to it.vout) !in taken }
            .sortedWith(compareByDescending<Unspent> { it.amountSat }.thenBy { it.txid }.thenBy { it.vout })
        if (must.isEmpty() && rest.isEmpty()) throw PlanError(PlanError.Reason.NOTHING_TO_SPEND)
        if (must.size > MAX_INPUTS) throw PlanError(PlanError.Reason.TOO_MANY_INPUTS)
        return (must + rest) to maxOf(must.size, 1)
    }

    /**
     * How many of [order], from [first] up to the cap, leave the most once their fee is paid, and
     * that most. A coin worth less than the fee of spending it is not worth taking.
     */
    private fun best(order: List<Unspent>, first: Int, feeRate: Long, scripts: List<ByteArray>): Pair<Int, Long> {
        var total = order.take(first - 1).sumOf { it.amountSat }
        var count = first
        var most = Long.MIN_VALUE
        for (k in first..minOf(order.size, MAX_INPUTS)) {
            total += order[k - 1].amountSat
            val net = total - feeRate * Spend.vsize(k, scripts)
            if (net > most) {
                most = net
                count = k
            }
        }
        return count to most
    }

    /** The fee is whatever the payments leave of the inputs, so it matches what [Spend.sign] makes. */
    private fun plan(inputs: List<Unspent>, payments: List<Payment>, changeSat: Long, leftBehind: Int): Plan = Plan(
        inputs = inputs,
        payments = payments,
        feeSat = inputs.sumOf { it.amountSat } - payments.sumOf { it.amountSat },
        vsize = Spend.vsize(inputs.size, payments.map { it.script }),
        changeSat = changeSat,
        leftBehind = leftBehind,
    )
}
