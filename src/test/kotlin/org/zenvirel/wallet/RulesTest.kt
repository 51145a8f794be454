package org.zenvirel.wallet

import android.os.Looper
import fr.acinq.bitcoin.ByteVector
import north.core.Account
import north.core.Chain
import north.core.Planner
import north.core.Qrh
import north.core.Unspent
import north.core.Words
import north.node.NodeClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvirel.wallet.Chains.address
import org.zenvirel.wallet.Chains.fund
import org.zenvirel.wallet.Chains.lay
import org.zenvirel.wallet.Chains.node
import org.zenvirel.wallet.Chains.nodeSetup
import stubs.NodeStandIn

/** The rules the send and overview jobs rest on: payments in flight settled from a snapshot, refusals kept. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val words = Words.generate(12)
    private val account = Account.fromWords(words, Chain.REGTEST)

    /** The wallet's coins that [on] holds, as the wallet sees them. */
    private fun coins(on: NodeStandIn): List<Unspent> = on.ledger.utxos
        .filter { it.value.out.publicKeyScript == ByteVector(account.script(0, 0)) }
        .map { (at, coin) -> Unspent(at.txid.value.toHex(), at.index, coin.out.amount.sat, 0, 0, coin.height, coin.coinbase) }
        .sortedBy { it.height }

    /** Spends [coin] elsewhere, out of the app's sight; the txid is returned. */
    private fun spend(on: NodeStandIn, coin: Unspent, user: String = Chains.USER, password: String = Chains.PASSWORD): String {
        val signed = Planner.sweep(listOf(coin), Qrh.scriptForAddress(Chain.REGTEST, Chains.elsewhere()), 2).sign(account)
        return NodeClient(on.url, user, password).broadcast(signed.hex)
    }

    private fun key(coin: Unspent) = "${coin.txid}:${coin.vout}"

    @Test
    fun paymentsInFlightAreSettledFromTheSnapshot() {
        repeat(3) { fund(address(words)) }
        val (gone, beaten, back) = coins(node)
        spend(node, beaten)
        node.mine(1, Chains.elsewhere())
        val held = spend(node, back)
        lay(nodeSetup(), words) {
            it.copy(
                pending = listOf(Pending("01".repeat(32), 1, 1, setOf(key(gone))), Pending("02".repeat(32), 1, 1, setOf(key(beaten)))),
                dropped = listOf(Dropped(held, 1, 1, setOf(key(back)))),
            )
        }
        val app = AppHarness.start()
        val wallet = Chains.storedWallet()!!
        // Gone from the node: kept as dropped. Beaten by another spend of its coin: forgotten. Back at the node: waiting again.
        assertEquals(listOf("01".repeat(32)), wallet.dropped.map { it.txid })
        assertEquals(listOf(held), wallet.pending.map { it.txid })
        assertEquals(app.string(R.string.notice_payment_back, held), app.text("notice"))
    }

    @Test
    fun anUnsurePaymentTheNodeHoldsIsKnownToHaveArrived() {
        fund(address(words))
        val coin = coins(node).single()
        val held = spend(node, coin)
        lay(nodeSetup(), words) { it.copy(pending = listOf(Pending(held, 1, 1, setOf(key(coin)), unsure = true))) }
        AppHarness.start()
        assertEquals(listOf(false), Chains.storedWallet()!!.pending.map { it.unsure })
    }

    @Test
    fun aPaymentSentDuringARefreshIsLeftToTheNextOne() {
        fund(address(words))
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-SEND")
        app.type("send-to", Chains.elsewhere())
        app.type("send-amount", "1")
        app.click("send-check")
        // The engine reads for one refresh at a time: held here, it keeps the refresh waiting while the payment goes out.
        val engine = WalletModel::class.java.getDeclaredField("gate").apply { isAccessible = true }.get(app.model)!!
        synchronized(engine) {
            app.press("refresh")
            app.press("send-go")
            while (app.model.state.sending) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(2)
            }
        }
        app.idle()
        assertEquals(1, Chains.storedWallet()!!.pending.size)
    }

    @Test
    fun aPaymentTheNodeRefusesIsKeptAsDropped() {
        // A node without a login is a public one, which checks a payment only when it is handed over.
        val open = NodeStandIn.start()
        open.mine(1, address(words))
        open.mine(100, Chains.elsewhere())
        lay(Setup(open.url, "", "", Chain.REGTEST, emptyList()), words)
        val app = AppHarness.start()
        app.click("tab-SEND")
        app.type("send-to", Chains.elsewhere())
        app.type("send-amount", "1")
        app.click("send-check")
        spend(open, coins(open).single(), "", "")
        app.click("send-go")
        assertEquals(1, Chains.storedWallet()!!.dropped.size)
        assertEquals(Problem.Kind.REFUSED_KEPT, app.model.state.sendProblem!!.kind)
        // The next payment has to spend against the refused one, whose only coin is gone.
        app.model.prepare(Chains.elsewhere(), "1", false, 2)
        app.idle()
        assertEquals(Problem(Problem.Kind.EARLIER_PAYMENT), app.model.state.sendProblem)
        open.stop()
    }

    @Test
    fun aSendIsRefusedBeforePlanning() {
        val full = List(WalletInfo.MAX_DROPPED) { Dropped("%064x".format(it), 1, 1, setOf("%064x:0".format(it))) }
        lay(nodeSetup(), words) { it.copy(dropped = full) }
        val app = AppHarness.start()
        val model = app.model
        fun refused(to: String, amount: String) = model.prepare(to, amount, false, 2).let { model.state.sendProblem?.kind }
        assertEquals(Problem.Kind.BAD_ADDRESS, refused("north1nothing", "1"))
        assertEquals(Problem.Kind.BAD_AMOUNT, refused(Chains.elsewhere(), "0"))
        assertEquals(Problem.Kind.NO_ROOM, refused(Chains.elsewhere(), "1"))
    }

    @Test
    fun receiveHandsOutNoMoreThanTheGapPastTheLastUsedAddress() {
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-RECEIVE")
        repeat(WalletInfo.GAP) { app.click("next-address") }
        assertEquals(WalletInfo.GAP - 1, Chains.storedWallet()!!.receiveIndex)
        assertEquals(Notice.ADDRESS_LIMIT, app.model.state.notice)
    }
}
