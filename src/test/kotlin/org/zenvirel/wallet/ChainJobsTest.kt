/*
 * Drives the app screen by screen against the chain node set up by Chains: balances, receiving,
 * sending, history, mining, notifications and sweeping a paper wallet. Each test lays a stored
 * wallet and node setup before starting the app, acts through tags and strings, and then checks
 * both the screen and what the wallet stored or the node recorded.
 */
package org.zenvirel.wallet

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import north.core.Chain
import north.core.Words
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvirel.wallet.Chains.address
import org.zenvirel.wallet.Chains.fund
import org.zenvirel.wallet.Chains.lay
import org.zenvirel.wallet.Chains.node
import org.zenvirel.wallet.Chains.nodeSetup

/** The jobs that read the chain: overview, receive, send, history, mining, notifications, paper wallets. */
@RunWith(RobolectricTestRunner::class)
class ChainJobsTest {
    private val words = Words.generate(12)
    /**
     * The address the receive tab shows first, which the tests fund and mine to.
     */
    private val mine = address(words)

    @Test
    fun overviewTotalsWalletAndWatchedAndForgetsADroppedPayment() {
        val watched = Chains.elsewhere()
        node.mine(1, watched)
        // The reward of the block just mined to the watched address.
        val seen = Chains.reward(node.height)
        val had = fund(mine)
        val dropped = Dropped("ab".repeat(32), 1000, 200, setOf("cd".repeat(32) + ":0"))
        // Stores the wallet with one dropped payment, which the overview later offers to forget.
        lay(nodeSetup(watched), words) { it.copy(dropped = listOf(dropped)) }
        val app = AppHarness.start()
        // The total starts with the wallet's and the watched coins together, while the watched
        // line ends with the watched amount alone.
        assertTrue(app.text("total"), app.text("total").startsWith(Format.coins(had + seen)))
        assertEquals(Format.coins(seen), app.text("watched-total").substringAfterLast(' '))
        assertEquals(app.string(R.string.node_answers, node.height), app.text("node-answers"))
        app.click("dropped-forget")
        // Forgetting takes a confirming click, and only after it is the stored list empty.
        app.click("dropped-forget-yes")
        assertTrue(Chains.storedWallet()!!.dropped.isEmpty())
    }

    @Test
    fun receiveShowsTheAddressAndTheNextOne() {
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-RECEIVE")
        assertEquals(mine, app.text("receive-address"))
        app.click("next-address")
        // next-address moves the receive tab on to index 1.
        assertEquals(address(words, 1), app.text("receive-address"))
    }

    @Test
    fun sendPlannedConfirmedDeliveredAndSettled() {
        fund(mine)
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-SEND")
        // The camera is asked for; this machine has none, so the address is typed instead.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.click("scan")
        app.click(app.string(R.string.cancel))
        app.type("send-to", Chains.elsewhere())
        // An amount of 1 is read as one coin, which is 100,000,000 sat in the plan.
        app.type("send-amount", "1")
        app.click("send-check")
        assertEquals(Format.coins(100_000_000), app.text("plan-amount").substringAfterLast(' '))
        app.click("send-go")
        val txid = app.text("sent-txid")
        assertEquals(listOf(txid), Chains.storedWallet()!!.pending.map { it.txid })
        // The send used a change address, so the stored change index moved to 1.
        assertEquals(1, Chains.storedWallet()!!.changeIndex)
        node.mine(1, Chains.elsewhere())
        app.click("refresh")
        app.click("tab-OVERVIEW")
        // After a block and a refresh the payment is reported as arrived and removed from pending.
        assertEquals(app.string(R.string.notice_payment_arrived, txid), app.text("notice"))
        assertTrue(Chains.storedWallet()!!.pending.isEmpty())
    }

    @Test
    fun historyListsOwnAndWatchedMoves() {
        val watched = Chains.elsewhere()
        node.mine(1, mine)
        node.mine(1, watched)
        lay(nodeSetup(watched), words)
        val app = AppHarness.start()
        app.click("tab-HISTORY")
        val rows = app.texts()
        // There is one amount row for the wallet's block and one for the watched block.
        assertEquals(2, app.all("history-amount").size)
        assertTrue(rows.toString(), rows.any { it.endsWith(app.string(R.string.history_wallet)) })
        assertTrue(rows.toString(), rows.any { it.endsWith(app.string(R.string.history_watched)) })
    }

    @Test
    fun miningFiguresAndEstimates() {
        fund(mine)
        // Makes the chain taller than Engine.SPAN before the app reads the mining figures.
        if (node.height <= Engine.SPAN) node.mine(Engine.SPAN, Chains.elsewhere())
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-MORE")
        app.click("tab-MINING")
        assertEquals("1", app.text("mining-blocks").substringAfterLast(' '))
        assertNotNull(app.model.state.snapshot!!.hashps)
        app.type("my-hashrate", "1000")
        app.click("save-hashrate")
        // The typed hashrate is stored as text.
        assertEquals("1000", Chains.storedWallet()!!.hashrate)
        assertNotNull(app.tagged("mining-share"))
    }

    @Test
    fun notificationsScheduleTheCheckThatTellsOfAPayment() {
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.click("tab-MORE")
        app.click("notify")
        assertTrue(Notifier.enabled(app.activity))
        // Enabling notifications schedules job 1867.
        assertNotNull(app.activity.getSystemService(JobScheduler::class.java)!!.getPendingJob(1867))
        val manager = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // The first check finds nothing new; after a block mined to the wallet, the second check
        // posts exactly one reward notification.
        Notifier.check(app.activity)
        node.mine(1, mine)
        Notifier.check(app.activity)
        assertEquals(1, manager.allNotifications.size)
        assertEquals(app.string(R.string.notify_reward), shadowOf(manager.allNotifications[0]).contentTitle)
    }

    @Test
    fun paperWalletSweptIntoTheWallet() {
        val paper = Words.generate(12)
        val had = fund(address(paper))
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-MORE")
        app.type("paper-words", paper.joinToString(" "))
        app.click("paper-look")
        assertEquals(Format.coins(had), app.text("paper-spendable").substringAfterLast(' '))
        app.click("paper-check")
        app.click("paper-go")
        val txid = app.text("paper-txid")
        node.mine(1, Chains.elsewhere())
        app.click(app.string(R.string.paper_check_again))
        // Once the sweep is mined, a fresh look finds nothing spendable, and the sweep's txid is
        // among the node's confirmed transactions.
        assertEquals(Format.coins(0), app.text("paper-spendable").substringAfterLast(' '))
        assertTrue(txid in node.ledger.confirmed.keys.map { it.value.toHex() })
        app.click(app.string(R.string.paper_done))
        // Done clears the paper state.
        assertNull(app.model.state.paper)
    }
}
