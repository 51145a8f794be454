/*
 * Reports whether the vault holds stored words; any failure while checking counts as false.
 */
package org.zenvirel.wallet

suspend fun hasStoredWords(model: WalletModel): Boolean = runCatching { model.vault.exists() }.getOrDefault(false)
