/*
 * Checks what the app shows at start, both from empty stores and from stores laid by Chains.lay.
 * It also checks that a new activity, with a new model, reads everything back from the stores: the
 * setup, the wallet file and the sealed words.
 */
package org.zenvirel.wallet

import north.core.Account
import north.core.Chain
import north.core.Words
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvirel.wallet.Chains.lay
import org.zenvirel.wallet.Chains.nodeSetup

/** Starting the app: a fresh install, and one whose stores hold a setup, a wallet and its words. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallShowsTheSetupScreen() {
        val app = AppHarness.start()
        // Both setup headings show and no refresh control does, since there is no setup yet.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf(app.string(R.string.setup_title), app.string(R.string.server_setup_title))))
        assertNotNull(app.tagged("server-url"))
        assertNull(app.tagged("refresh"))
        assertNull(app.model.state.wallet)
    }

    @Test
    fun savedSetupAndWalletAreReadBackByANewActivity() {
        val words = Words.generate(12)
        // Lays a setup, the words sealed in the vault and their wallet file, which opens unlocked.
        val laid = lay(nodeSetup(), words)
        val app = AppHarness.start()
        val first = app.model
        // The restart brings a new model, so what follows is read from the stores, not from
        // memory.
        app.restart()
        assertNotSame(first, app.model)
        val state = app.model.state
        assertEquals(nodeSetup(), state.setup)
        assertEquals(laid, state.wallet)
        // The vault opens with its own decryptor to the very same words.
        assertEquals(words, app.model.vault.open(app.model.vault.decryptor()))
        // The stored watch key gives the same first address as the words, so the key belongs to
        // them.
        assertEquals(Account.fromWords(words, Chain.REGTEST).address(0, 0), state.wallet!!.watchKey().address(0, 0))
        assertNotNull(app.tagged("refresh"))
        assertNull(state.problem)
    }
}
