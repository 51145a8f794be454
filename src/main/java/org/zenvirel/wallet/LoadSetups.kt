/*
 * Loads the stored setup, which may be null, with any thrown failure captured in the Result.
 */
package org.zenvirel.wallet

suspend fun loadSetups(model: WalletModel): Result<Setup?> = runCatching { model.setups.load() }
