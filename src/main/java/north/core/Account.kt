package north.core

import fr.acinq.bitcoin.DeterministicWallet
import fr.acinq.bitcoin.MnemonicCode
import fr.acinq.bitcoin.PrivateKey

/**
 * A north account: BIP39 words and BIP32 keys.
 *
 * The path is m/88'/coinType'/0'/branch/index with branch 0 for receive
 * addresses and 1 for change. The three hardened levels are fixed; branch
 * and index vary, so the account level derived once at the hardened step is
 * all a watch-only wallet needs.
 */
class Account private constructor(
    private val master: DeterministicWallet.ExtendedPrivateKey,
    val chain: Chain,
) {

    /** The private key that locks the coins at this place in the tree. */
    fun privateKey(branch: Int, index: Int): PrivateKey {
        // Only the receive (0) and change (1) branches exist, so any other branch is refused
        // rather than derived.
        require(branch == 0 || branch == 1) { "branch is 0 (receive) or 1 (change)" }
        require(index >= 0) { "index is not negative" }
        // Both levels are unhardened because index is a non-negative Int, below 2^31. That is what
        // lets the extended public key in watchKey() derive the same addresses.
        return accountKey.derivePrivateKey(listOf(branch.toLong(), index.toLong())).privateKey
    }

    /** The 32 bytes of this place in the tree. */
    fun xOnlyPublicKey(branch: Int, index: Int): ByteArray =
        privateKey(branch, index).xOnlyPublicKey().value.toByteArray()

    /** The commitment of this place in the tree. */
    fun commitment(branch: Int, index: Int): ByteArray =
        Qrh.commitment(xOnlyPublicKey(branch, index))

    /** The script published to the chain. */
    fun script(branch: Int, index: Int): ByteArray =
        Qrh.script(commitment(branch, index))

    /** The north address funds are sent to. */
    fun address(branch: Int, index: Int): String =
        Qrh.address(chain, commitment(branch, index))

    /** What a watch-only wallet holds: enough to compute the addresses, nothing to spend them. */
    fun watchKey(): WatchKey = WatchKey.of(accountKey.extendedPublicKey, chain)

    /** The extended private key at the top. */
    fun masterXprv(): String = master.encode(chain.xprvPrefix)

    companion object {
        fun fromSeed(seed: ByteArray, chain: Chain): Account {
            // 64 bytes is the length of a BIP39 seed.
            require(seed.size == 64) { "a BIP39 seed has 64 bytes" }
            return Account(DeterministicWallet.generate(seed), chain)
        }

        fun fromWords(words: List<String>, chain: Chain): Account {
            MnemonicCode.validate(words)
            // The passphrase is always empty, so the same words always give the same keys.
            return fromSeed(MnemonicCode.toSeed(words, ""), chain)
        }
    }

    /**
     * This is derived once, at construction, so each later key needs only two unhardened steps
     * below it.
     */
    private val accountKey: DeterministicWallet.ExtendedPrivateKey = master.derivePrivateKey(
        listOf(
            DeterministicWallet.hardened(88), // structure
            DeterministicWallet.hardened(chain.coinType),
            DeterministicWallet.hardened(0), // account
        ),
    )
}
