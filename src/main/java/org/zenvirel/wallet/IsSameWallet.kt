package org.zenvirel.wallet

import north.core.Account

/**
 * Whether the recovery [words] re-derive
 * the stored wallet: an offline comparison of derived xpubs.
 */
suspend fun isSameWallet(words: List<String>, wallet: WalletInfo): Result<Boolean> = runCatching {
    // Words that fail to derive give a failed Result, not false.
    Account.fromWords(words, wallet.chain).watchKey().xpub == wallet.xpub
}
