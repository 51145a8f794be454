/*
 * Drives the wallet screens through AppHarness on stores laid by Chains.lay, and after each job
 * checks the stored wallet file and the vault. A Willing owner stands in for the person at the
 * phone. Flipping its yes between clicks decides whether an unlock or a change to the lock setting
 * goes through. Words, and the regtest xpub they give, are made fresh for each test so stored
 * wallets can be compared with them.
 */
package org.zenvirel.wallet

import north.core.Account
import north.core.Chain
import north.core.Words
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvirel.wallet.Chains.lay
import org.zenvirel.wallet.Chains.nodeSetup

/** The wallet's jobs: opening and locking, making, restoring and rebuilding it, its settings, backup and price. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    private val words = Words.generate(12)
    /**
     * The watch key xpub that any wallet made or restored from these words must store.
     */
    private val xpub = Account.fromWords(words, Chain.REGTEST).watchKey().xpub

    @Test
    fun opensLockedUnlocksByTheOwnerAndLocksAgain() {
        // The wallet is laid with lockOnOpen on, so the app starts locked.
        lay(nodeSetup(), words) { it.copy(lockOnOpen = true) }
        // The owner refuses at first, so the start stays on the lock screen with its hint and
        // without a refresh control.
        val owner = Willing(false)
        val app = AppHarness.start(owner)
        assertNotNull(app.tagged("lock-hint"))
        assertNull(app.tagged("refresh"))
        // Now the owner agrees, so the unlock click opens the wallet.
        owner.yes = true
        app.click("unlock")
        assertNotNull(app.tagged("refresh"))
        // Locked by hand, the app waits for the button rather than asking at once.
        app.click("lock-now")
        assertNotNull(app.tagged("unlock"))
        assertNull(app.tagged("lock-hint"))
        app.click("unlock")
        // Back from elsewhere, the lock screen asks the owner again.
        owner.yes = false
        // Leaving the activity with the owner refusing leaves the model locked.
        app.leave()
        assertTrue(app.model.state.locked)
    }

    @Test
    fun newWalletFromTwelveWordsWrittenDownAndAnswered() {
        lay(nodeSetup())
        val app = AppHarness.start()
        // Chooses twelve words before making the wallet.
        app.click("words-12")
        app.click("wallet-new")
        // Each word label reads as a number, a period and a space, then the word, so the text
        // after that separator is the word itself.
        val shown = (0 until 12).map { app.text("word-$it").substringAfter(". ") }
        app.click("written")
        app.click("new-next")
        for (i in 0 until 3) {
            // Each check field names a place in the list, counted from 1; place 5, for example,
            // takes shown[4] to type back.
            val place = Regex("\\d+").find(app.text("check-$i"))!!.value.toInt()
            app.type("check-$i", shown[place - 1])
        }
        app.click("new-save")
        assertEquals(app.string(R.string.notice_wallet_made), app.text("notice"))
        // The stored xpub must be the one the shown words give.
        assertEquals(Account.fromWords(shown, Chain.REGTEST).watchKey().xpub, Chains.storedWallet()!!.xpub)
        // The words themselves are kept in the vault as well.
        assertTrue(app.model.vault.exists())
    }

    @Test
    fun restoreFromWordsRefusingAWordNotOnTheList() {
        lay(nodeSetup())
        val app = AppHarness.start()
        app.click("tab-MORE")
        // The second word is swapped for one not on the list, and the problem names its position,
        // 2.
        app.type("restore-words", (words.take(1) + "zzzz" + words.drop(2)).joinToString(" "))
        app.click("restore-go")
        assertEquals(app.string(R.string.problem_words_list, "2"), app.text("wallet-problem"))
        app.type("restore-words", words.joinToString(" "))
        app.click("restore-go")
        assertEquals(xpub, Chains.storedWallet()!!.xpub)
        assertEquals(app.string(R.string.notice_wallet_ready), app.text("notice"))
    }

    @Test
    fun storedWordsRebuildTheirWallet() {
        // Words are stored without a wallet file, the state the rebuild job starts from.
        lay(nodeSetup(), words, wallet = false)
        val app = AppHarness.start()
        app.click("wallet-rebuild")
        assertEquals(xpub, Chains.storedWallet()!!.xpub)
        // Once the wallet is rebuilt, the words no longer stand without a wallet.
        assertFalse(app.model.state.wordsWithoutWallet)
    }

    @Test
    fun storedWordsCanBeDiscarded() {
        lay(nodeSetup(), words, wallet = false)
        val app = AppHarness.start()
        app.click("words-discard")
        app.click("words-discard-yes")
        assertEquals(app.string(R.string.notice_words_removed), app.text("notice"))
        // Discarding removes the vault, and the app then offers to make a new wallet.
        assertFalse(app.model.vault.exists())
        assertNotNull(app.tagged("wallet-new"))
    }

    @Test
    fun walletSettingsLockLookFurtherAndRemove() {
        lay(nodeSetup(), words) { it.copy(lockOnOpen = true) }
        val owner = Willing(true)
        val app = AppHarness.start(owner)
        app.click("tab-MORE")
        // Turning the lock off needs the owner.
        owner.yes = false
        app.click("lock-setting")
        assertTrue(Chains.storedWallet()!!.lockOnOpen)
        owner.yes = true
        app.click("lock-setting")
        assertFalse(Chains.storedWallet()!!.lockOnOpen)
        // The look-ahead before widening; one click doubles it in both the file and the snapshot,
        // so 20 would become 40.
        val looked = app.model.state.snapshot!!.lookedTo
        app.click("look-further-more")
        assertEquals(looked * 2, Chains.storedWallet()!!.lookTo)
        assertEquals(looked * 2, app.model.state.snapshot!!.lookedTo)
        app.click("wallet-remove")
        // Removal needs confirming and deletes both the wallet file and the vault.
        app.click("wallet-remove-yes")
        assertNull(Chains.storedWallet())
        assertFalse(app.model.vault.exists())
        assertEquals(app.string(R.string.notice_wallet_removed), app.text("notice"))
    }

    @Test
    fun backupCheckOfRightAndWrongWords() {
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-MORE")
        // Words other than the wallet's give the other-wallet result.
        app.type("backup-words", Words.generate(12).joinToString(" "))
        app.click("backup-go")
        assertEquals(app.string(R.string.backup_other), app.text("backup-result"))
        app.type("backup-words", words.joinToString(" "))
        // Typing new words clears the earlier result until the check runs again.
        assertNull(app.tagged("backup-result"))
        app.click("backup-go")
        assertEquals(app.string(R.string.backup_same), app.text("backup-result"))
    }

    @Test
    fun priceAndCurrencyValueTheTotal() {
        lay(nodeSetup(), words)
        val app = AppHarness.start()
        app.click("tab-MORE")
        // A price that is not a number is refused with a problem.
        app.type("price", "abc")
        app.click("save-price")
        assertEquals(app.string(R.string.problem_bad_price), app.text("price-problem"))
        app.type("price", "2.5")
        app.type("currency", "EUR")
        app.click("save-price")
        assertEquals("2.5", Chains.storedWallet()!!.price)
        app.click("tab-OVERVIEW")
        // The fresh words hold no coins, so the total is worth 0.00 in the chosen currency.
        assertTrue(app.text("value"), app.text("value").contains("0.00 EUR"))
    }
}
