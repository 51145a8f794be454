/*
 * Runs ServerClient through a server that reads a local node, checking that coins, address use and
 * history follow a spend from the mempool into a block. It also checks that refusals and rejected
 * transactions arrive as NodeError codes or as validation verdicts. Node and server start with
 * each test instance and are stopped after it, server first.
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NodeStandIn
import stubs.ServerStandIn

class ServerClientTest {
    private val node = NodeStandIn.start()
    private val server = ServerStandIn.start(node, most = 50)
    private val client = ServerClient(server.url, 30_000)
    private val account = Account.fromWords(Words.generate(12), Chain.REGTEST)
    private val other = Account.fromWords(Words.generate(12), Chain.REGTEST)
    private val mine = account.address(0, 0)
    private val change = account.address(1, 0)

    @After
    fun stop() {
        server.stop()
        node.stop()
    }

    @Test
    fun serverSeesTheChainsCoinsAndMoves() {
        node.mine(1, mine)
        node.mine(100, other.address(0, 0))
        val before = client.utxos(listOf(mine, change))
        val coin = before.utxos.single()
        // One coin is mined at height 1, then 100 blocks go to other, so the tip is 101.
        assertEquals(101 to 1, before.tip to coin.height)
        assertEquals(101, client.tipHeight())
        // Only the address that received a coin is reported as used.
        assertEquals(setOf(mine), client.activity(listOf(mine, change, account.address(0, 1))).used)
        val first = client.history(listOf(mine, change), 5).moves.single()
        assertEquals(ServerMove(coin.txid, 50_0000_0000L, null, 1, 101, first.time!!), first)

        // Pays 1 coin to other and the rest back to change, so the fee is 5,000,000,000 −
        // 100,000,000 − 4,899,999,000 = 1,000 sat.
        val signed = Spend.sign(account, listOf(Coin(coin.txid, coin.vout, coin.amountSat, 0, 0)),
            listOf(Payment(other.script(0, 1), 1_0000_0000L), Payment(account.script(1, 0), 48_9999_9000L)),
            ByteVector32.Zeroes)
        assertEquals(ServerVerdict(true, null), client.validate(signed.hex, 5_000))
        assertEquals(signed.txid, client.broadcast(signed.hex, 5_000))
        assertTrue(client.known(signed.txid))
        assertEquals(ServerVerdict(false, "txn-already-in-mempool"), client.validate(signed.hex, 5_000))
        val waiting = client.history(listOf(mine, change), 5)
        // The unconfirmed move nets −100,001,000 for the wallet (the 1-coin payment plus the fee),
        // with no height, 0 confirmations and no time.
        assertEquals(ServerMove(signed.txid, -1_0000_1000L, 1_000L, null, 0, null), waiting.moves.first())
        assertEquals(setOf(mine, change), client.activity(listOf(mine, change)).used)
        // The revision differs once the spend is waiting.
        assertNotEquals(before.revision, waiting.revision)

        node.mine(1, other.address(0, 0))
        val after = client.history(listOf(mine, change), 5)
        // Moves come newest first, and their confirmations count from the tip at 102.
        assertEquals(listOf(signed.txid to 102, coin.txid to 1), after.moves.map { it.txid to it.height })
        assertEquals(listOf(1, 102), after.moves.map { it.confirmations })
        assertTrue(after.complete)
        val cut = client.history(listOf(mine, change), 1)
        // A limit of 1 keeps only the newest move and marks the history incomplete.
        assertEquals(listOf(signed.txid) to false, cut.moves.map { it.txid } to cut.complete)
        // The only coin left is the change output, index 1, with its flag false.
        assertEquals(listOf(Utxo(signed.txid, 1, 48_9999_9000L, 102, false, ByteVector(account.script(1, 0)).toHex())),
            client.utxos(listOf(mine, change)).utxos)
    }

    @Test
    fun refusalsArriveAsNodeErrors() {
        node.mine(1, mine)
        node.mine(100, other.address(0, 0))
        // Other's address holds 100 mined coins, more than the 50 the server was started with as
        // most, and the refusal carries code -3.
        assertEquals(-3, assertThrows(NodeError::class.java) { client.utxos(listOf(other.address(0, 0))) }.code)
        val main = Account.fromWords(Words.generate(12), Chain.MAIN).address(0, 0)
        // A main-chain address sent to this regtest server is refused with HTTP 400.
        assertEquals(400, assertThrows(NodeError::class.java) { client.history(listOf(main), 5) }.httpStatus)

        val coin = client.utxos(listOf(mine)).utxos.single()
        val signed = Spend.sign(account, listOf(Coin(coin.txid, coin.vout, coin.amountSat, 0, 0)),
            listOf(Payment(other.script(0, 1), coin.amountSat - 1_000)), ByteVector32.Zeroes)
        val tampered = ByteVector(Transaction.write(signed.tx.copy(
            txOut = listOf(signed.tx.txOut[0].updateAmount(Satoshi(coin.amountSat - 500))),
        ))).toHex()
        assertFalse(client.validate(tampered, 5_000).allowed)
        assertEquals(-26, assertThrows(NodeError::class.java) { client.broadcast(tampered, 5_000) }.code)
        // Only the tampered form was sent, so the signed txid stays unknown to the server.
        assertFalse(client.known(signed.txid))
    }
}
