/*
 * Signs a draft's plan through the gateway, using the wallet's xpub and the vault's words opened
 * with an unlocked cipher.
 */
package org.zenvirel.wallet

import javax.crypto.Cipher

import north.core.SignedSpend

internal fun signDraft(
    gateway: Gateway,
    wallet: WalletInfo,
    draft: Draft,
    model: WalletModel,
    unlocked: Cipher,
): SignedSpend = gateway.sign(wallet.xpub, draft.plan, model.vault.open(unlocked))
