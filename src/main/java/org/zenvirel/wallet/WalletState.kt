/*
 * Holds the wallet's whole state as one immutable data class whose fields all have defaults, so
 * each change is a copy with some fields replaced. The derived properties read the pending and
 * dropped lists from the loaded wallet and total the spendable coins held back by pending
 * payments.
 */
package org.zenvirel.wallet

import android.net.Uri

data class WalletState(
    val loaded: Boolean = false,
    val locked: Boolean = false,
    val lockNote: Boolean = false,
    val byHand: Boolean = false,
    val setup: Setup? = null,
    val offered: Setup? = null,
    val offerError: SetupError.Reason? = null,
    val offerDetail: String = "",
    /** Where [offered] came from. */
    val offeredFrom: Uri? = null,
    val notice: Notice? = null,
    val noticeDetail: String = "",
    val wallet: WalletInfo? = null,
    val newWords: SecretWords? = null,
    val walletProblem: Problem? = null,
    val wordsWithoutWallet: Boolean = false,
    val busy: Boolean = false,
    val snapshot: Snapshot? = null,
    val problem: Problem? = null,
    val draft: Draft? = null,
    val sending: Boolean = false,
    val sendProblem: Problem? = null,
    val sentTxid: String? = null,
    val paper: PaperFound? = null,
    val paperDraft: PaperDraft? = null,
    val paperBusy: Boolean = false,
    val paperProblem: Problem? = null,
    val paperTxid: String? = null,
    val backupSame: Boolean? = null,
    val backupProblem: Problem? = null,
    val backupBusy: Boolean = false,
    val typedEpoch: Int = 0,
    val walletBusy: Boolean = false,
    val selfTest: SelfTest = SelfTest.NOT_RUN,
    val selfTestDetail: String = "",
) {
    /**
     * Empty when no wallet is loaded, so callers never handle null.
     */
    val pending: List<Pending> get() = wallet?.pending ?: emptyList()

    val dropped: List<Dropped> get() = wallet?.dropped ?: emptyList()

    /**
     * Sum of the spendable coins used as inputs of pending payments that are not in
     * the snapshot's waiting set.
     */
    val asideSat: Long get() {
        // With no snapshot there are no coins to total, so the result is zero.
        val snapshot = snapshot ?: return 0
        // A set, so an input shared by two pending payments counts once.
        val aside = pending.flatMap { it.inputs }.toSet()
        // Coins are keyed as "txid:vout". A spendable 5000 sat coin listed as a pending input adds
        // 5000, but adds nothing if that key is in inWaiting.
        return snapshot.coins
            .filter { it.spendableAt(snapshot.tip) && "${it.txid}:${it.vout}" in aside && "${it.txid}:${it.vout}" !in snapshot.inWaiting }
            .sumOf { it.amountSat }
    }
}
