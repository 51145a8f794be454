/*
 * Derives accounts from a fixed twelve-word phrase and checks that addresses and scripts
 * round-trip on each chain. It then signs a planned payment, verifies every input's Schnorr
 * signature against the output it spends, and runs the built-in self-check.
 */
package north.core

import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.ByteVector64
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.SigHash
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxOut
import fr.acinq.bitcoin.XonlyPublicKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignTest {
    /**
     * A fixed phrase, so every run derives the same keys.
     */
    private val words = List(11) { "abandon" } + "about"

    @Test
    fun addressRoundTripsOnItsChainOnly() {
        for (chain in Chain.entries) {
            val account = Account.fromWords(words, chain)
            val address = account.address(0, 3)
            assertTrue(address.startsWith(chain.hrp + "1"))
            assertArrayEquals(account.script(0, 3), Qrh.scriptForAddress(chain, address))
            assertArrayEquals(account.script(0, 3), Qrh.scriptForAddress(chain, address.uppercase()))
            val other = Chain.entries.first { it != chain }
            // An address decodes only under the chain whose prefix it carries.
            assertTrue(runCatching { Qrh.scriptForAddress(other, address) }.isFailure)
        }
        // A Bitcoin address, and a broken checksum, are refused.
        val bitcoin = "bc1p0xlxvlhemja6c4dqv22uapctqupfhlxm9h8z3k2e72q4k9hcz7vqzk5jj0"
        assertTrue(runCatching { Qrh.scriptForAddress(Chain.MAIN, bitcoin) }.isFailure)
        val address = Account.fromWords(words, Chain.MAIN).address(0, 0)
        // Swapping the last character between q and p breaks the checksum while the character
        // stays a valid one.
        val broken = address.dropLast(1) + (if (address.last() == 'q') 'p' else 'q')
        assertTrue(runCatching { Qrh.scriptForAddress(Chain.MAIN, broken) }.isFailure)
    }

    @Test
    fun signedPlanVerifies() {
        val account = Account.fromWords(words, Chain.REGTEST)
        val places = listOf(0 to 0, 1 to 3, 0 to 5)
        val coins = places.mapIndexed { i, (branch, index) ->
            Unspent("%064x".format(i + 1), i.toLong(), 10_000L * (i + 1), branch, index, 1, false)
        }
        // The three coins sit at different branches and indexes and hold 60,000 in all; paying
        // 55,000 at 3 sat/vB needs every one of them, with change going to branch 1.
        val plan = Planner.pay(coins, account.script(0, 7), 55_000, 3, account.script(1, 4))
        val signed = plan.sign(account)
        val tx = signed.tx
        val prevOuts = plan.inputs.map { TxOut(Satoshi(it.amountSat), account.script(it.branch, it.index)) }
        assertEquals(3, tx.txIn.size)
        tx.txIn.forEachIndexed { i, input ->
            val stack = input.witness.stack
            // stack[0] is the 64-byte signature and stack[1] is the key it verifies under.
            assertEquals(3, stack.size)
            val key = stack[1].toByteArray()
            // The revealed key is the one the spent output commits to.
            assertArrayEquals(prevOuts[i].publicKeyScript.toByteArray().drop(2).toByteArray(), Crypto.sha256(key))
            // The sighash covers every spent output's amount and script, so prevOuts must be
            // rebuilt in the plan's input order.
            val sighash = Transaction.hashForSigningTaprootKeyPath(tx, i, prevOuts, SigHash.SIGHASH_DEFAULT, null)
            assertTrue(Crypto.verifySignatureSchnorr(sighash, ByteVector64(stack[0]), XonlyPublicKey(ByteVector32(key))))
        }
        assertEquals(plan.feeSat, plan.inputSat - tx.txOut.sumOf { it.amount.sat })
        assertEquals(plan.feeSat, signed.feeSat)
        assertEquals(plan.vsize, signed.vsize)
        // With a change output the fee is the rate times the size.
        assertEquals(2, tx.txOut.size)
        assertEquals(plan.vsize * 3L, plan.feeSat)
        // Reparsing the hex yields the same txid, so the hex and the tx agree.
        assertEquals(signed.txid, Transaction.read(signed.hex).txid.value.toHex())
    }

    @Test
    fun selfCheckPasses() {
        assertEquals("", SelfCheck.run())
    }
}
