package org.zenvirel.wallet

import javax.crypto.Cipher

import north.core.Account
import north.core.Chain

/**
 * Persists the recovery [words] behind the
 * cipher, then records the wallet (chain and xpub) separately.
 */
suspend fun storeWords(
    model: WalletModel,
    unlocked: Cipher,
    words: List<String>,
    chain: Chain,
): WalletInfo {
    // Words are stored first, so a later throw leaves words with no saved wallet.
    model.vault.store(unlocked, words)
    val info = WalletInfo(
        chain = chain,
        xpub = Account.fromWords(words, chain).watchKey().xpub,
    )
    model.wallets.save(info)
    return info
}
