package org.zenvirel.wallet

import javax.crypto.Cipher
import north.core.Account
import north.core.Chain
import north.core.Words
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn
import stubs.NodeStandIn
import stubs.ServerStandIn

/** The chain stand-ins the app's tests share, and the stores laid as the app leaves them. */
object Chains {
    const val USER = "wallet"
    const val PASSWORD = "secret"

    /** The owner's own node, on regtest, behind a user and password. */
    val node: NodeStandIn by lazy { NodeStandIn.start(USER, PASSWORD) }
    val server: ServerStandIn by lazy { ServerStandIn.start(NodeStandIn.start(chain = Chain.MAIN)) }

    fun nodeSetup(vararg watched: String) = Setup(node.url, USER, PASSWORD, Chain.REGTEST, watched.toList())

    fun address(words: List<String>, index: Int = 0): String = Account.fromWords(words, Chain.REGTEST).address(0, index)

    /** Somewhere to pay that is no one's wallet in these tests. */
    fun elsewhere(): String = address(Words.generate(12))

    /** The reward of the block at [height]: 50 coins, halving every 150 blocks. */
    fun reward(height: Int): Long = 5_000_000_000L shr (height / 150)

    /** One block's reward to [address], made spendable by 100 blocks on top; the reward is returned. */
    fun fund(address: String): Long {
        node.mine(1, address)
        val sat = reward(node.height)
        node.mine(100, elsewhere())
        return sat
    }

    /** Lays a setup, stored words and their wallet into this test's files, sealed as the app seals them. */
    fun lay(setup: Setup?, words: List<String>? = null, wallet: Boolean = words != null, edit: (WalletInfo) -> WalletInfo = { it }): WalletInfo? {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        setup?.let { Stores.open(app).save(it) }
        words?.let { val vault = Stores.words(app); vault.store(vault.encryptor(), it) }
        if (!wallet || words == null) return null
        return edit(WalletInfo(Chain.REGTEST, Account.fromWords(words, Chain.REGTEST).watchKey().xpub, lockOnOpen = false))
            .also { Stores.wallet(app).save(it) }
    }

    fun storedWallet(): WalletInfo? = Stores.wallet(RuntimeEnvironment.getApplication()).load()

    fun storedSetup(): Setup? = Stores.open(RuntimeEnvironment.getApplication()).load()
}

/** An owner the test answers for: present or not, as [yes] says. */
class Willing(var yes: Boolean) : Owner {
    override suspend fun present() = yes
    override suspend fun unlock(cipher: Cipher): Cipher = if (yes) cipher else throw OwnerRefused("not now")
}
