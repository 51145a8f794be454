package north.core

import fr.acinq.bitcoin.Bech32
import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.DeterministicWallet
import fr.acinq.bitcoin.MnemonicCode
import fr.acinq.bitcoin.PrivateKey
import fr.acinq.bitcoin.XonlyPublicKey

/**
 * Known-answer checks of the cryptography the wallet rests on, each against a published test
 * vector, run on the device itself.
 */
object SelfCheck {

    /** "" when every check passes, otherwise the names of the checks that failed. */
    fun run(): String = checks.mapNotNull { (name, check) ->
        // A check that throws fails, and its exception's class is named with it.
        runCatching { if (check()) null else name }.getOrElse { "$name (${it::class.java.simpleName})" }
    }.joinToString(", ")

    private val checks: List<Pair<String, () -> Boolean>> = listOf(
        // FIPS 180-2, the message "abc".
        "SHA-256" to {
            hex(Crypto.sha256("abc".encodeToByteArray())) ==
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        },
        // BIP39's first vector: zero entropy, passphrase "TREZOR".
        "BIP39" to {
            val words = MnemonicCode.toMnemonics(ByteArray(16))
            words == List(11) { "abandon" } + "about" &&
                hex(MnemonicCode.toSeed(words, "TREZOR")) ==
                "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e5349553" +
                "1f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04"
        },
        // BIP32's test vector 1, chain m/0H/1, privately and, for the last step, publicly.
        "BIP32" to {
            val master = DeterministicWallet.generate(ByteArray(16) { it.toByte() })
            val hardened = master.derivePrivateKey(DeterministicWallet.hardened(0))
            master.encode(DeterministicWallet.xprv) ==
                "xprv9s21ZrQH143K3QTDL4LXw2F7HEK3wJUD2nW2nRk4stbPy6cq3jPPqjiChkVvvNKmPGJxWUtg6LnF5kejMRNNU3TGtRBeJgk33yuGBxrMPHi" &&
                hardened.derivePrivateKey(1L).encode(DeterministicWallet.xprv) ==
                "xprv9wTYmMFdV23N2TdNG573QoEsfRrWKQgWeibmLntzniatZvR9BmLnvSxqu53Kw1UmYPxLgboyZQaXwTCg8MSY3H2EU4pWcQDnRnrVA1xe8fs" &&
                hardened.extendedPublicKey.derivePublicKey(1L).encode(DeterministicWallet.xpub) ==
                "xpub6ASuArnXKPbfEwhqN6e3mwBcDTgzisQN1wXN9BJcM47sSikHjJf3UFHKkNAWbWMiGj7Wf5uMash7SyYq527Hqck2AxYysAA7xmALppuCkwQ"
        },
        // BIP340's vector 1: the key, the signature, its verification, and a changed message refused.
        "BIP340" to {
            val key = PrivateKey.fromHex("b7e151628aed2a6abf7158809cf4f3c762e7160f38b4da56a784d9045190cfef")
            val message = ByteVector32("243f6a8885a308d313198a2e03707344a4093822299f31d0082efa98ec4e6c89")
            val aux = ByteVector32("0000000000000000000000000000000000000000000000000000000000000001")
            val signature = Crypto.signSchnorr(message, key, null, aux)
            val publicKey = key.xOnlyPublicKey()
            val other = ByteVector32(Crypto.sha256(message.toByteArray()))
            publicKey == XonlyPublicKey(ByteVector32("dff1d77f2a671c5f36183726db2341be58feae1da2deced843240f7b502ba659")) &&
                signature.toHex() ==
                "6896bd60eeae296db48a229ff71dfe071bde413e6d43f917dc8dcf8c78de3341" +
                "8906d11ac976abccb20b091292bff4ea897efcb639ea871cfa95f6de339e4b0a" &&
                Crypto.verifySignatureSchnorr(message, signature, publicKey) &&
                !Crypto.verifySignatureSchnorr(other, signature, publicKey)
        },
        // BIP350's version 1 address, then a north address out and back on each chain, refused on
        // the other.
        "bech32m" to {
            val program = ByteVector("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798").toByteArray()
            val commitment = Qrh.commitment(program)
            Bech32.encodeWitnessAddress("bc", 1, program) ==
                "bc1p0xlxvlhemja6c4dqv22uapctqupfhlxm9h8z3k2e72q4k9hcz7vqzk5jj0" &&
                Chain.entries.all { chain ->
                    val address = Qrh.address(chain, commitment)
                    Qrh.scriptForAddress(chain, address).contentEquals(Qrh.script(commitment)) &&
                        Chain.entries.filter { it != chain }.all {
                            runCatching { Qrh.scriptForAddress(it, address) }.isFailure
                        }
                }
        },
        // BIP380's checksum vector.
        "descriptor checksum" to { Descriptor.checksum("raw(deadbeef)") == "89f8spxm" },
    )

    private fun hex(bytes: ByteArray): String = ByteVector(bytes).toHex()
}
