/*
 * Decrypts the vault's words with the unlocked cipher, derives the chain's account xpub, then
 * saves and returns that WalletInfo.
 */
package org.zenvirel.wallet

import javax.crypto.Cipher

import north.core.Account
import north.core.Chain

internal suspend fun rebuildWalletInfo(model: WalletModel, chain: Chain, unlocked: Cipher): WalletInfo {
    val words = model.vault.open(unlocked)
    val account = Account.fromWords(words, chain)
    val info = WalletInfo(chain = chain, xpub = account.watchKey().xpub)
    model.wallets.save(info)
    return info
}
