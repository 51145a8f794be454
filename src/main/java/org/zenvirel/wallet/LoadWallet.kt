/*
 * Loads the recorded wallet info, which may be null, with any thrown failure captured in the
 * Result.
 */
package org.zenvirel.wallet

suspend fun loadWallet(model: WalletModel): Result<WalletInfo?> = runCatching { model.wallets.load() }
