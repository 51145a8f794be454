/*
 * Runs NodeClient against a local node with fixed credentials and fresh random accounts. A mined
 * coin is found by a descriptor scan, test-accepted, broadcast, confirmed and read back as
 * history, while refusals surface as NodeError with the node's numeric code or an HTTP status.
 * Each test instance starts its own node, which is stopped after the test.
 */
package north.node

import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.Transaction
import north.core.Account
import north.core.Chain
import north.core.Coin
import north.core.Payment
import north.core.Spend
import north.core.Words
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NodeStandIn

class NodeClientTest {
    private val node = NodeStandIn.start("north", "secret")
    private val client = NodeClient(node.url, "north", "secret")
    private val account = Account.fromWords(Words.generate(12), Chain.REGTEST)
    private val other = Account.fromWords(Words.generate(12), Chain.REGTEST)

    @After
    fun stop() = node.stop()

    /** Mines a coin to the account's receive address 2 and lets it mature. */
    private fun mined(): Utxo {
        node.mine(1, account.address(0, 2))
        // The 100 further blocks to another address let the coinbase mature, leaving the tip at
        // 101.
        node.mine(100, other.address(0, 0))
        return client.balance(listOf(account.address(0, 2))).spendable.single()
    }

    /**
     * Spends the coin in full to other's script at index 1 with a 1,000 sat fee; branch 0 and the
     * given index locate the signing key.
     */
    private fun spend(coin: Utxo, by: Account = account, index: Int = 2) = Spend.sign(
        by, listOf(Coin(coin.txid, coin.vout, coin.amountSat, 0, index)),
        listOf(Payment(other.script(0, 1), coin.amountSat - 1_000)), ByteVector32.Zeroes,
    )

    @Test
    fun minedCoinIsFoundSpentAndConfirmed() {
        val coin = mined()
        val watch = account.watchKey()
        val scanned = client.scanDescriptors(listOf(watch.descriptor(0), watch.descriptor(1)), window = 5)
        assertEquals(listOf(coin), scanned.utxos)
        assertEquals(101, scanned.tip)
        // The expected Utxo is output 0, holding the 50-coin reward in sats, at height 1.
        assertEquals(Utxo(coin.txid, 0, 50_0000_0000L, 1, true, ByteVector(account.script(0, 2)).toHex()), coin)

        val signed = spend(coin)
        val verdict = client.testAccept(signed.hex)
        assertEquals(Verdict(true, signed.vsize, signed.feeSat, null), verdict)
        assertEquals(signed.txid, client.broadcast(signed.hex))
        assertTrue(client.waiting(signed.txid))
        // Once the spend is in the mempool the coin no longer counts as unspent, and the spend has
        // 0 confirmations.
        assertFalse(client.unspent(coin.txid, coin.vout))
        assertEquals(0, client.confirmations(signed.txid))

        node.mine(1, other.address(0, 0))
        assertFalse(client.waiting(signed.txid))
        assertEquals(1, client.confirmations(signed.txid))
        assertTrue(client.unspent(signed.txid, 0))
        val relevant = client.relevantBlocks(listOf(watch.descriptor(0)), window = 5)
        // Only blocks touching branch 0 are returned: block 1, where the coin arrived, and block
        // 102, where it was spent.
        assertEquals(listOf(client.blockHash(1), client.blockHash(102)), relevant.hashes)
        assertEquals(102, relevant.toHeight)
        val moves = History.movements(relevant.hashes.map { client.block(it) }, setOf(coin.script))
        // There is one move per block: the receipt has no fee, and the spend shows the 1,000 sat
        // its inputs held beyond its outputs.
        assertEquals(listOf(50_0000_0000L to 0L, 0L to 50_0000_0000L), moves.map { it.receivedSat to it.spentSat })
        assertEquals(listOf(null, 1_000L), moves.map { it.feeSat })

        val info = client.chainInfo()
        assertEquals(ChainInfo("regtest", 102, 102, false, client.blockHash(102)), info)
        assertTrue(client.blockTime(102) > client.blockTime(101))
        assertTrue(client.networkHashps(120) > 0)
    }

    @Test
    fun refusalsCarryTheNodesCodes() {
        val coin = mined()
        val signed = spend(coin)
        // Raising an output after signing breaks the signature.
        val tampered = ByteVector(Transaction.write(signed.tx.copy(
            txOut = listOf(signed.tx.txOut[0].updateAmount(Satoshi(coin.amountSat - 500))),
        ))).toHex()
        // The tampered transaction still parses, but the node rejects its signature, and
        // broadcasting the same hex throws code -26.
        assertTrue(client.testAccept(tampered).rejectReason!!.contains("Invalid Schnorr signature"))
        assertEquals(-26, assertThrows(NodeError::class.java) { client.broadcast(tampered) }.code)
        // A coinbase 1 block deep is not spendable yet.
        val young = client.balance(listOf(other.address(0, 0))).utxos.maxBy { it.height }
        val early = spend(young, other, 0)
        assertEquals(-26, assertThrows(NodeError::class.java) { client.broadcast(early.hex) }.code)

        client.broadcast(signed.hex)
        assertEquals("txn-already-in-mempool", client.testAccept(signed.hex).rejectReason)
        // Spends the same coin back to the account with a 2,000 sat fee, so it conflicts with the
        // spend already in the mempool.
        val again = Spend.sign(account, listOf(Coin(coin.txid, coin.vout, coin.amountSat, 0, 2)),
            listOf(Payment(account.script(0, 3), coin.amountSat - 2_000)), ByteVector32.Zeroes)
        assertEquals("txn-mempool-conflict", client.testAccept(again.hex).rejectReason)
        node.mine(1, other.address(0, 0))
        // Once the first spend is mined, the conflicting spend fails with -25, and rebroadcasting
        // the mined one fails with -27.
        assertEquals(-25, assertThrows(NodeError::class.java) { client.broadcast(again.hex) }.code)
        assertEquals(-27, assertThrows(NodeError::class.java) { client.broadcast(signed.hex) }.code)

        val unknown = "ab".repeat(32)
        assertNull(client.confirmations(unknown))
        assertFalse(client.waiting(unknown))
        // A wrong password comes back as HTTP 401.
        assertEquals(401, assertThrows(NodeError::class.java) { NodeClient(node.url, "north", "wrong").blockCount() }.httpStatus)
    }
}
