/*
 * Checks how Planner chooses coins and sets fee, payments and change for pay, sweep and split, and
 * which PlanError reason and offered amount a refused plan carries. The expected figures follow
 * from the size rule written above the first test and from the fee rate passed in.
 */
package north.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlannerTest {
    private val to = Qrh.script(ByteArray(32) { 1 })
    private val back = Qrh.script(ByteArray(32) { 2 })

    /**
     * Coin whose txid is n written as 64 hex digits and whose index is n, so coins stay distinct
     * and can be told apart by index.
     */
    private fun coin(n: Int, sat: Long) = Unspent("%064x".format(n), 0, sat, 0, n, 1, false)

    private fun reason(block: () -> Unit): PlanError = assertThrows(PlanError::class.java) { block() }

    // Sizes: one input and one output is 120 vB, one more output 163, each more input 66.25.

    @Test
    fun paymentWithChange() {
        val coins = listOf(coin(1, 10_000), coin(2, 50_000), coin(3, 20_000))
        // The 50,000 coin alone covers 30,000 plus 163 vB at 2 sat/vB = 326, so it is the only
        // input, and the change is 50,000 − 30,000 − 326 = 19,674.
        val plan = Planner.pay(coins, to, 30_000, 2, back)
        assertEquals(listOf(coins[1]), plan.inputs)
        assertEquals(163, plan.vsize)
        assertEquals(326, plan.feeSat)
        assertEquals(listOf(30_000L, 19_674L), plan.payments.map { it.amountSat })
        assertArrayEquals(back, plan.payments[1].script)
        assertEquals(19_674, plan.changeSat)
        assertEquals(30_000, plan.sentSat)
        // A prior coin is spent first, even the smallest.
        val prior = Planner.pay(coins, to, 30_000, 2, back, listOf(coins[0]))
        assertEquals(listOf(coins[0], coins[1]), prior.inputs)
        // Two inputs and two outputs: 163 + 66.25 = 229.25 vB, counted as 229.
        assertEquals(229 * 2L, prior.feeSat)
        // Change below dust goes to the fee, and there is no change output.
        val small = Planner.pay(listOf(coin(4, 30_500)), to, 30_000, 2, back)
        assertEquals(1, small.payments.size)
        // Without a change output the size is 120 vB, and the fee takes all of 30,500 − 30,000.
        assertEquals(500, small.feeSat)
        assertEquals(120, small.vsize)
        assertEquals(0, small.changeSat)
    }

    @Test
    fun sweep() {
        // Two inputs and one output are 186.25 vB, counted as 186 at 1 sat/vB, so the single
        // payment is 30,000 − 186.
        val plan = Planner.sweep(listOf(coin(1, 10_000), coin(2, 20_000)), to, 1)
        assertEquals(2, plan.inputs.size)
        assertEquals(186, plan.feeSat)
        assertEquals(29_814, plan.payments.single().amountSat)
        assertEquals(29_814, plan.sentSat)
        assertEquals(0, plan.leftBehind)
    }

    @Test
    fun sweepLeavesCoinsBehind() {
        // 100 sat is less than the 133 sat its input costs at 2 sat/vB.
        val plan = Planner.sweep(listOf(coin(1, 100), coin(2, 20_000)), to, 2)
        // One input and one output cost 240 sat at 2 sat/vB, so the payment is 20,000 − 240 =
        // 19,760.
        assertEquals(listOf(2), plan.inputs.map { it.index })
        assertEquals(19_760, plan.payments.single().amountSat)
        assertEquals(1, plan.leftBehind)
        // Past the input cap.
        val many = Planner.sweep(List(501) { coin(it, 1_000) }, to, 1)
        assertEquals(500, many.inputs.size)
        assertEquals(1, many.leftBehind)
        assertEquals(many.inputSat - many.payments.single().amountSat, many.feeSat)
    }

    @Test
    fun split() {
        // The rest goes to the second script: 80,000 − 40,000 − 229 = 39,771.
        val plan = Planner.split(listOf(coin(1, 50_000), coin(2, 30_000)), to, 40_000, 1, back)
        assertEquals(229, plan.feeSat)
        assertEquals(listOf(40_000L, 39_771L), plan.payments.map { it.amountSat })
        assertArrayEquals(to, plan.payments[0].script)
        assertArrayEquals(back, plan.payments[1].script)
        assertEquals(39_771, plan.changeSat)
        assertEquals(40_000, plan.sentSat)
    }

    @Test
    fun planErrors() {
        val coins = listOf(coin(1, 10_000), coin(2, 20_000))
        assertEquals(PlanError.Reason.NOTHING_TO_SPEND, reason { Planner.sweep(emptyList(), to, 1) }.reason)
        assertEquals(PlanError.Reason.NOTHING_TO_SPEND, reason { Planner.pay(emptyList(), to, 1_000, 1, back) }.reason)
        // The amounts here are 329 sat for pay and split, 400 − 120 = 280 for the lone swept coin,
        // and a rest of 10,000 − 9,737 − 163 = 100 sat.
        for (small in listOf(
            { Planner.pay(coins, to, 329, 1, back) },
            { Planner.sweep(listOf(coin(1, 400)), to, 1) },
            { Planner.split(coins, to, 329, 1, back) },
            // The rest would be 100 sat.
            { Planner.split(listOf(coin(1, 10_000)), to, 9_737, 1, back) },
        )) assertEquals(PlanError.Reason.AMOUNT_TOO_SMALL, reason { small() }.reason)
        // Not enough: what could be sent is offered, and it can be sent.
        val short = reason { Planner.pay(coins, to, 40_000, 1, back) }
        assertEquals(PlanError.Reason.NOT_ENOUGH, short.reason)
        // The offer is what sweeping both coins would send, 30,000 − 186; paying exactly that
        // needs no change and costs the same 186 fee.
        assertEquals(29_814, short.availableSat)
        assertEquals(186, Planner.pay(coins, to, short.availableSat, 1, back).feeSat)
        assertEquals(PlanError.Reason.NOT_ENOUGH, reason { Planner.pay(coins, to, 29_815, 1, back) }.reason)
        val splitShort = reason { Planner.split(coins, to, 30_000, 1, back) }
        assertEquals(PlanError.Reason.NOT_ENOUGH, splitShort.reason)
        assertEquals(2, Planner.split(coins, to, splitShort.availableSat, 1, back).payments.size)
        for (rate in listOf(0L, 10_001L)) {
            assertEquals(PlanError.Reason.FEE_RATE, reason { Planner.sweep(coins, to, rate) }.reason)
        }
        val many = List(600) { coin(it, 1_000) }
        assertEquals(PlanError.Reason.TOO_MANY_INPUTS, reason { Planner.pay(many, to, 550_000, 1, back) }.reason)
        // Prior coins must all be spent, and 501 of them already pass the 500-input cap, so this
        // sweep is refused instead of capped.
        assertEquals(PlanError.Reason.TOO_MANY_INPUTS, reason { Planner.sweep(many, to, 1, many.take(501)) }.reason)
    }
}
