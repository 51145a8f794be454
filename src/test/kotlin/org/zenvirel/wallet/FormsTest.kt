/*
 * Checks how setup keys, wallet files and amount text are written and read back. Each well-formed
 * form must survive a write-then-parse round trip unchanged. Each damaged form must be refused in
 * a way the test can tell apart: setup keys report a SetupError reason, wallet files throw
 * IllegalArgumentException, and amount parsing returns null.
 */
package org.zenvirel.wallet

import north.core.Account
import north.core.Chain
import north.core.Words
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The forms the jobs read and write: setup keys, wallet files and amounts. */
class FormsTest {
    /**
     * A regtest receive address from fresh words, used as the single watched address that the
     * setup key cases then edit or remove.
     */
    private val address = Chains.address(Words.generate(12))

    /**
     * Parses [text] expecting a refusal and returns only its reason, so each case below names the
     * one check it trips.
     */
    private fun refused(text: String): SetupError.Reason = assertThrows(SetupError::class.java) { Setup.parse(text) }.reason

    @Test
    fun setupKeysRoundTripAndAreRefusedWithTheirReason() {
        // A key with a port and a password containing a space, so the round trip must keep both
        // exactly.
        val own = Setup("https://node.example:8332", "user", "pass word", Chain.REGTEST, listOf(address))
        // Empty user and password with no watched addresses must round-trip as well.
        val open = Setup("https://node.example", "", "", Chain.REGTEST, emptyList())
        val hosted = Setup.server("wallet.example")
        // Equality after toJson and parse shows no field is lost or changed.
        for (setup in listOf(own, open, hosted)) assertEquals(setup, Setup.parse(setup.toJson()))
        val key = own.toJson()
        // Text made only of spaces is still refused as TOO_LONG, so length is judged apart from
        // content.
        assertEquals(SetupError.Reason.TOO_LONG, refused(" ".repeat(Setup.MAX_CHARS + 1)))
        assertEquals(SetupError.Reason.WRONG_FORMAT, refused(key.replace(Setup.FORMAT, "other/1")))
        // Each case edits one part of an otherwise valid key, so only one check can fail; here a
        // path after the port spoils the URL.
        assertEquals(SetupError.Reason.BAD_URL, refused(key.replace("8332", "8332/path")))
        assertEquals(SetupError.Reason.BAD_USER, refused(key.replace("\"user\"", "\"us:er\"")))
        assertEquals(SetupError.Reason.BAD_CHAIN, refused(key.replace("regtest", "test")))
        // Removing the only quoted address leaves an empty list, which is NO_ADDRESS rather than
        // BAD_ADDRESS.
        assertEquals(SetupError.Reason.NO_ADDRESS, refused(key.replace("\"$address\"", "")))
        assertEquals(SetupError.Reason.BAD_ADDRESS, refused(key.replace(address, address.replace("rnorth", "north"))))
        // The single address is replaced by 21 copies of itself, which exceeds the number of
        // watched addresses a key may carry.
        assertEquals(SetupError.Reason.TOO_MANY_ADDRESSES, refused(key.replace("\"$address\"", List(21) { "\"$address\"" }.joinToString(","))))
    }

    @Test
    fun walletFilesKeepWhatTheyHoldAndRefuseDamage() {
        val words = Words.generate(12)
        // Every optional field is set, with 64-character hex ids and outpoint keys in txid:index
        // form, so the round trip covers them all.
        val info = WalletInfo(
            Chain.REGTEST, Account.fromWords(words, Chain.REGTEST).watchKey().xpub, receiveIndex = 3,
            pending = listOf(Pending("ab".repeat(32), 5, 1, setOf("cd".repeat(32) + ":1"), unsure = true, atMillis = 9, inputSat = 7)),
            dropped = listOf(Dropped("ef".repeat(32), 5, 1, setOf("cd".repeat(32) + ":2"))),
        )
        assertEquals(info, WalletInfo.parse(info.toJson()))
        // An outpoint whose index is not a number must throw, not be skipped.
        assertThrows(IllegalArgumentException::class.java) { WalletInfo.parse(info.toJson().replace(":1\"", ":x\"")) }
        // A negative receive index is refused as well.
        assertThrows(IllegalArgumentException::class.java) { WalletInfo.parse(info.toJson().replace("\"receiveIndex\":3", "\"receiveIndex\":-1")) }
    }

    @Test
    fun amountsAndValues() {
        // A comma is read as the decimal point, so 1,5 is 1.5 coins, which is 150,000,000 units.
        assertEquals(150_000_000L, Format.parseCoins("1,5"))
        // The smallest amount, 1 unit, formatted and read back, comes back unchanged.
        assertEquals(1L, Format.parseCoins(Format.coins(1)))
        // Zero, a ninth decimal place finer than one unit, and an amount too large all give null.
        assertNull(Format.parseCoins("0"))
        assertNull(Format.parseCoins("0.000000001"))
        assertNull(Format.parseCoins("99999999999"))
        // The value is the amount in coins times the price: 1.5 × 2.5 = 3.75, followed by the
        // currency.
        assertEquals("3.75 EUR", Format.value(150_000_000, "2.5", "EUR"))
        // A negative price yields no value at all.
        assertNull(Format.value(150_000_000, "-2", "EUR"))
    }
}
