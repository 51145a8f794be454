package north.core

import fr.acinq.bitcoin.MnemonicCode
import java.security.SecureRandom

/**
 * Making and reading seed words.
 */
object Words {

    /**
     * Why a phrase cannot be used.
     */
    sealed interface Fault {
        /** The phrase is the wrong length for a wallet. */
        data class Count(val words: Int) : Fault
        /** These are not words from the list, by their place in the phrase. */
        data class NotOnList(val places: List<Int>) : Fault
        /** Every word is known and the length is right, but the phrase does not validate. */
        data object Mismatch : Fault
    }

    /** The phrases in use have 12 or 24 words; a 12-word wallet is 128 bits and 24 is what this makes. */
    fun generate(count: Int = 24, random: SecureRandom = SecureRandom()): List<String> {
        require(count == 12 || count == 24) { "a wallet has 12 or 24 words" }
        // This gives 16 bytes (128 bits) for 12 words and 32 bytes (256 bits) for 24.
        val entropy = ByteArray(count * 32 / 3 / 8)
        random.nextBytes(entropy)
        // The finally block wipes the entropy even if making the words throws.
        return try {
            MnemonicCode.toMnemonics(entropy)
        } finally {
            // Wipe the entropy once the words are made.
            entropy.fill(0)
        }
    }

    private val onList by lazy { MnemonicCode.englishWordlist.toSet() }

    /**
     * Splits typed text into lowercase words.
     */
    fun split(text: String): List<String> =
        text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /**
     * A phrase that fails validation throws, and that is turned into false here.
     */
    fun valid(words: List<String>): Boolean =
        (words.size == 12 || words.size == 24) && runCatching { MnemonicCode.validate(words) }.isSuccess

    /**
     * What is wrong with [words], or null if nothing is. Places are counted from 1.
     */
    fun fault(words: List<String>): Fault? {
        // Unknown words are reported before a wrong length. An empty list has none, so it gives
        // Count(0).
        val unknown = words.indices.filter { words[it] !in onList }
        if (unknown.isNotEmpty()) return Fault.NotOnList(unknown.map { it + 1 })
        if (words.size != 12 && words.size != 24) return Fault.Count(words.size)
        if (!valid(words)) return Fault.Mismatch
        return null
    }
}
