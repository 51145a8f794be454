/*
 * Saves one setup through the model, returning any thrown failure as a failed Result.
 */
package org.zenvirel.wallet

suspend fun saveSetup(model: WalletModel, setup: Setup): Result<Unit> = runCatching { model.setups.save(setup) }
