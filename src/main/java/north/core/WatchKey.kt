package north.core

import fr.acinq.bitcoin.Base58Check
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.DeterministicWallet.ExtendedPublicKey
import fr.acinq.bitcoin.KeyPath
import fr.acinq.bitcoin.PublicKey

/**
 * The watch-only half of an account: it derives scripts and addresses but cannot spend.
 */
class WatchKey private constructor(
    private val key: ExtendedPublicKey,
    val chain: Chain,
) {
    /**
     * The x-only public key at a branch and index, before anything commits to it. [commitment] is
     * built from this.
     */
    fun xOnlyPublicKey(branch: Int, index: Int): ByteArray {
        require(branch == 0 || branch == 1) { "branch is 0 (receive) or 1 (change)" }
        require(index >= 0) { "index is not negative" }
        // An Int index is at most 2^31 - 1, so the path never reaches the hardened range, which a
        // public key cannot derive.
        return key.derivePublicKey(listOf(branch.toLong(), index.toLong())).publicKey.xOnly().value.toByteArray()
    }

    fun commitment(branch: Int, index: Int): ByteArray = Qrh.commitment(xOnlyPublicKey(branch, index))

    fun script(branch: Int, index: Int): ByteArray = Qrh.script(commitment(branch, index))

    fun address(branch: Int, index: Int): String = Qrh.address(chain, commitment(branch, index))

    /** The account key, encoded for [chain]. */
    val xpub: String
        get() = key.encode(chain.xpubPrefix)

    /**
     * One branch of the account as a descriptor, with its checksum.
     */
    fun descriptor(branch: Int): String {
        require(branch == 0 || branch == 1) { "branch is 0 (receive) or 1 (change)" }
        return Descriptor.withChecksum("qrh(${xpub}/$branch/*)")
    }

    /**
     * Both constructors build the key at depth zero with no parent, so the xpub it encodes passes
     * the zero-byte check in parse.
     */
    companion object {
        /**
         * A watch key from an account key, put back at depth zero with an empty path and no
         * parent fingerprint.
         */
        fun of(accountKey: ExtendedPublicKey, chain: Chain): WatchKey = WatchKey(
            ExtendedPublicKey(accountKey.publickeybytes, accountKey.chaincode, depth = 0, KeyPath(emptyList()), parent = 0),
            chain
        )

        /** A watch key from an encoded account key for [chain]. */
        fun parse(xpub: String, chain: Chain): WatchKey {
            // Surrounding whitespace, as from a paste, is stripped before decoding.
            val (prefix, bytes) = Base58Check.decodeWithIntPrefix(xpub.trim())
            require(prefix == chain.xpubPrefix) { "the key belongs to another network" }
            // Without the 4-byte prefix, the 74 bytes are depth (1), parent fingerprint (4), child
            // number (4), chain code (32) and compressed key (33).
            require(bytes.size == 74) { "this is not an extended public key" }
            // Depth, parent fingerprint and child number must all be zero.
            require(bytes.take(9).all { it == 0.toByte() }) {
                "the key is not an account key in the form this wallet uses"
            }
            // Bytes 41 to 74 are the 33-byte compressed public key. Bytes 9 to 41 below are the
            // chain code.
            val publicKey = PublicKey(bytes.copyOfRange(41, 74))
            require(publicKey.isValid()) { "this is not a valid public key" }
            val base = ExtendedPublicKey(
                publicKey.value,
                ByteVector32(bytes.copyOfRange(9, 41)),
                0,
                KeyPath(emptyList()),
                0L,
            )
            return WatchKey(base, chain)
        }
    }
}
