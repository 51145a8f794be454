package north.core

import fr.acinq.bitcoin.Bech32
import fr.acinq.bitcoin.Crypto

/**
 * The output form north coins are paid to: a witness program of version [VERSION] over a
 * commitment to the x-only key, never the key itself. The spend reveals the key in its witness
 * (signature, key, one byte), and the node checks it against the commitment.
 */
object Qrh {
    /** The witness version of these outputs. */
    const val VERSION: Byte = 2

    /** What the output commits to: the SHA-256 of the 32-byte x-only key. */
    fun commitment(xOnlyKey: ByteArray): ByteArray {
        require(xOnlyKey.size == 32) { "an x-only key has 32 bytes" }
        return Crypto.sha256(xOnlyKey)
    }

    /** The output script: OP_2, then a push of the 32-byte commitment. */
    fun script(commitment: ByteArray): ByteArray {
        require(commitment.size == 32) { "a commitment has 32 bytes" }
        return byteArrayOf((0x50 + VERSION).toByte(), 32) + commitment
    }

    /** The address of a commitment on [chain]: bech32m with the chain's hrp. */
    fun address(chain: Chain, commitment: ByteArray): String {
        require(commitment.size == 32) { "a commitment has 32 bytes" }
        return Bech32.encodeWitnessAddress(chain.hrp, VERSION, commitment)
    }

    /** The output script of an address on [chain]; throws on anything else. */
    fun scriptForAddress(chain: Chain, address: String): ByteArray {
        // Bech32.decodeWitnessAddress accepts only Bitcoin's prefixes, so the parts are read here.
        val (hrp, data, encoding) = Bech32.decode(address)
        require(hrp == chain.hrp) { "the address belongs to another network" }
        require(encoding == Bech32.Encoding.Bech32m && data.firstOrNull() == VERSION) { "this is not a north address" }
        val program = Bech32.five2eight(data, 1)
        require(program.size == 32) { "this is not a north address" }
        return script(program)
    }
}
