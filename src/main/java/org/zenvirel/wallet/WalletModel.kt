/*
 * Holds the wallet screens' state and turns each screen action into a coroutine on the view-model
 * scope. Each coroutine does store work one call at a time through a one-at-a-time IO dispatcher,
 * asks the node through a cached Gateway on the IO pool, and then copies the result into [state].
 * On the first return of the screen, the setup, the wallet and whether words are stored are
 * loaded. After that, refresh fetches a snapshot, and settle matches the pending and dropped
 * payments against it, saving any edited WalletInfo through change. Sending is startSend followed
 * by confirmSend, and a paper wallet is openPaper, then sendPaperWallet, then confirmPaperWallet.
 * Destructive actions first ask the owner to vouch.
 */
package org.zenvirel.wallet

import android.app.Application
import android.net.Uri
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import north.core.Chain
import north.core.Qrh
import north.core.Words

// A rejection seen from a node that isn't the owners' is reported as a paper
// refusal; anything else passes through unchanged.
internal fun paperRefusal(why: Problem, ownersNode: Boolean): Problem =
    if (!ownersNode && why.kind == Problem.Kind.REJECTED)
        /**
         * For example, a REJECTED problem with ownersNode false becomes PAPER_REFUSED with the
         * same detail. With ownersNode true, or with any other kind, the same object is returned.
         */
        Problem(Problem.Kind.PAPER_REFUSED, why.detail)
    else why

private const val NAMED_STRANGERS = 6

/**
 * The wallet's state and everything the screens ask of it. Store and node work runs off the main
 * thread; [state] is written on the main thread only.
 */
class WalletModel(app: Application) : AndroidViewModel(app) {
    /**
     * Every change replaces the whole value with a copy. Coroutines start on viewModelScope, whose
     * dispatcher is the main thread, so assignments made after a withContext block are back on
     * main.
     */
    var state by mutableStateOf(WalletState())
        private set

    /**
     * All three stores are opened when the model is built. The vault is the one signDraft reads
     * when it opens the words with an unlocked cipher.
     */
    val setups: SetupStore = Stores.open(app)
    val wallets: WalletStore = Stores.wallet(app)
    val vault: WordVault = Stores.words(app)

    // Kept while the setup stays, since an engine caches what it scanned.
    private var gate: Gateway? = null
    /**
     * The setup the cached gate was built for, compared with equals in gateway().
     */
    private var gateFor: Setup? = null
    /**
     * Set on the first call to returned, so the initial load runs once per model.
     */
    private var started = false
    /**
     * The paper wallet's words, held only here and not in [state]. openPaper sets them and
     * clearPaperWallet clears them, and confirmPaperWallet and refreshPaper do nothing while the
     * field is null.
     */
    private var paperWords: List<String>? = null
    /**
     * Outpoints written as "txid:vout" that were already sent from the paper wallet. They are
     * passed to paperLookOutcome on each look, and the set is reset by openPaper and
     * clearPaperWallet.
     */
    private var paperSpent: Set<String> = emptySet()

    // Stores are written one at a time, in order; node calls go to the IO pool.
    private val storing = Dispatchers.IO.limitedParallelism(1)

    /**
     * A new Gateway is built only when the current setup differs from gateFor, so repeated calls
     * reuse the same engine and its scan cache. The result is null while no setup is loaded.
     */
    private fun gateway(): Gateway? {
        val setup = state.setup ?: return null
        if (gateFor != setup) {
            gate = Gateway.of(setup)
            gateFor = setup
        }
        return gate
    }

    /**
     * Coroutines started here are cancelled together with the view model.
     */
    private fun work(block: suspend CoroutineScope.() -> Unit) {
        viewModelScope.launch(block = block)
    }

    /**
     * Because the dispatcher allows only one block at a time, store reads and writes never
     * overlap.
     */
    private suspend fun <T> stored(block: suspend () -> T): T = withContext(storing) { block() }

    /**
     * Node calls go to the shared IO pool and may run alongside each other.
     */
    private suspend fun <T> asked(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Whether the owner is present; a check that throws counts as a refusal. */
    private suspend fun vouched(owner: Owner): Boolean = runCatching { owner.present() }.getOrDefault(false)

    /** The owner's refusal is its own problem; everything else as [Problem.of] tells it. */
    private fun problemOf(e: Throwable): Problem =
        if (e is OwnerRefused) Problem(Problem.Kind.UNLOCK, e.detail) else Problem.of(e)

    /**
     * A lost key, either KeyGone or a permanently invalidated keystore key, keeps the
     * classification Problem.of gives it. Any other failure becomes [kind], which is STORE unless
     * given, with the exception's message or, when that is null, its simple class name.
     */
    private fun storeProblem(e: Throwable, kind: Problem.Kind = Problem.Kind.STORE): Problem =
        if (e is KeyGone || e is KeyPermanentlyInvalidatedException) Problem.of(e)
        else Problem(kind, e.message ?: e.javaClass.simpleName)

    /** What is wrong with typed words, coded as the screen reads it, or null. */
    private fun wordsProblem(words: List<String>): Problem? = when (val fault = Words.fault(words)) {
        // Details are coded as follows: words off the list at places 3 and 7 give "list:3,7", a
        // count fault with words 11 gives "count:11", and a mismatch gives "fit".
        null -> null
        is Words.Fault.NotOnList -> Problem(Problem.Kind.BAD_WORDS, "list:" + fault.places.joinToString(","))
        is Words.Fault.Count -> Problem(Problem.Kind.BAD_WORDS, "count:${fault.words}")
        Words.Fault.Mismatch -> Problem(Problem.Kind.BAD_WORDS, "fit")
    }

    // ── Opening and locking ──

    /** The screen is back. The first time, setup, wallet and stored words are read. */
    fun returned() {
        // The flag is set before launching, so a second return while the first load is still
        // running does nothing.
        if (started) return
        started = true
        work {
            // The three reads run one after another on the store dispatcher. Each returns a
            // Result, so a failure in one does not stop the others.
            val setup = stored { loadSetups(this@WalletModel) }
            val wallet = stored { loadWallet(this@WalletModel) }
            val words = stored { hasStoredWords(this@WalletModel) }
            val info = wallet.getOrNull()
            // A setup failure goes to problem, and a wallet failure goes to walletProblem as
            // WALLET_FILE. wordsWithoutWallet is true when words are stored but no wallet info
            // loaded, and the app starts locked only for a lock-on-open wallet.
            state = state.copy(
                loaded = true,
                setup = setup.getOrNull(),
                problem = setup.exceptionOrNull()?.let { storeProblem(it) },
                wallet = info,
                walletProblem = wallet.exceptionOrNull()?.let { storeProblem(it, Problem.Kind.WALLET_FILE) },
                wordsWithoutWallet = words && info == null,
                locked = info?.lockOnOpen == true,
            )
            // refresh needs loaded to be true, which is set just above, and it returns without
            // doing anything when no setup was read.
            refresh()
        }
    }

    /** The screen is gone: a wallet that locks on open locks, and typed words are dropped. */
    fun left() {
        // This never unlocks: locked stays true if it already was, or becomes true for a
        // lock-on-open wallet. Each leave adds one to typedEpoch.
        val lock = state.wallet?.lockOnOpen == true
        state = state.copy(locked = state.locked || lock, byHand = false, typedEpoch = state.typedEpoch + 1)
    }

    fun refreshIfStale() {
        val snapshot = state.snapshot
        // The age check is strictly greater than. For example, a snapshot 61,000 ms old is past
        // STALE_MILLIS of 60,000 and is refreshed, but one exactly 60,000 ms old is not. A missing
        // snapshot always calls refresh, which can still return early.
        if (snapshot == null || System.currentTimeMillis() - snapshot.atMillis > STALE_MILLIS) refresh()
    }

    fun lockNow() {
        // byHand marks a lock the user asked for, and lockNote is cleared.
        state = state.copy(locked = true, byHand = true, lockNote = false)
    }

    fun unlockApp(owner: Owner) = work {
        // A refused or throwing check leaves locked as it is and only sets lockNote.
        if (vouched(owner)) {
            state = state.copy(locked = false, lockNote = false, byHand = false)
        } else {
            state = state.copy(lockNote = true)
        }
    }

    fun note(notice: Notice?) {
        // noticeDetail is cleared here. settle sets notice and detail itself when it needs the
        // txid shown.
        state = state.copy(notice = notice, noticeDetail = "")
    }

    // ── Setup ──

    /** True when [text] is a setup key, which is then offered for saving. */
    fun offer(text: String, from: Uri? = null): Boolean = try {
        // Setup.parse signals bad text with SetupError. On success, any earlier error and detail
        // are cleared.
        state = state.copy(offered = Setup.parse(text), offeredFrom = from, offerError = null, offerDetail = "")
        true
    } catch (e: SetupError) {
        // A failed parse also drops any earlier offer.
        state = state.copy(offered = null, offerError = e.reason, offerDetail = e.detail)
        false
    }

    fun offerFile(uri: Uri) = work {
        val text = stored { readUriText(this@WalletModel, uri) }
        // A null read gives FILE_UNREADABLE. Otherwise the text is offered with the uri as its
        // source, which acceptOffer may later delete.
        if (text == null) note(Notice.FILE_UNREADABLE) else offer(text, uri)
    }

    fun offerServer(url: String) {
        try {
            // Unlike offer, a bad server url keeps whatever was offered before and only sets the
            // error fields.
            state = state.copy(offered = Setup.server(url), offeredFrom = null, offerError = null, offerDetail = "")
        } catch (e: SetupError) {
            state = state.copy(offerError = e.reason, offerDetail = e.detail)
        }
    }

    fun acceptOffer(deleteFile: Boolean) = work {
        // With nothing offered, there is nothing to save.
        val offered = state.offered ?: return@work
        val from = state.offeredFrom
        // If the save fails, the offer stays in place so the user can try again.
        stored { saveSetup(this@WalletModel, offered) }.onFailure {
            state = state.copy(problem = storeProblem(it))
            return@work
        }
        // The old snapshot is cleared. Because setup changes, the next gateway() call builds a new
        // Gateway.
        state = state.copy(setup = offered, offered = null, offeredFrom = null, problem = null, snapshot = null)
        note(Notice.SAVED)
        if (deleteFile && from != null) {
            // note replaces the notice, so the file result takes the place of SAVED.
            note(if (stored { deleteSource(this@WalletModel, from) }) Notice.FILE_DELETED else Notice.FILE_NOT_DELETED)
        }
        // The refresh fetches a snapshot under the new setup.
        refresh()
    }

    fun cancelOffered() {
        state = state.copy(offered = null, offeredFrom = null)
    }

    /** Forgets the setup once the owner vouches; the app goes back to the setup screen. */
    fun forget(owner: Owner) = work {
        // An owner who does not vouch leaves everything as it is, with no problem shown.
        if (!vouched(owner)) return@work
        stored { clearSetups(this@WalletModel) }.onFailure {
            state = state.copy(problem = storeProblem(it))
            return@work
        }
        // The draft and the paper results are dropped together with the setup they were made
        // under.
        state = state.copy(setup = null, snapshot = null, problem = null, draft = null, paper = null, paperDraft = null)
    }

    fun forgetSetup(owner: Owner) = forget(owner)

    // ── Wallet ──

    fun startNewWallet(count: Int) {
        // Words.generate makes [count] words, and they are held in state until the user confirms
        // or cancels.
        state = state.copy(newWords = SecretWords(Words.generate(count)), walletProblem = null)
    }

    fun cancelNewWallet() {
        state = state.copy(newWords = null)
    }

    fun confirmNewWallet(owner: Owner) {
        // With no new words on screen, confirming does nothing.
        val words = state.newWords?.words ?: return
        makeWallet(words, owner, Notice.WALLET_MADE)
    }

    fun restoreWallet(text: String, owner: Owner) {
        val words = Words.split(text)
        // Bad words stop the restore before the owner is asked to unlock anything.
        wordsProblem(words)?.let {
            state = state.copy(walletProblem = it)
            return
        }
        makeWallet(words, owner, Notice.WALLET_READY)
    }

    /** Stores the words behind the owner, once: words already stored are never overwritten. */
    private fun makeWallet(words: List<String>, owner: Owner, made: Notice) = work {
        // The check and the set both run on the main thread, so a second tap while the first is
        // still storing returns here.
        if (state.walletBusy) return@work
        state = state.copy(walletBusy = true, walletProblem = null)
        try {
            // WORDS_EXIST is reported, and the finally block still clears walletBusy.
            if (stored { vaultExists(this@WalletModel) }) {
                state = state.copy(walletProblem = Problem(Problem.Kind.WORDS_EXIST))
                return@work
            }
            // unlock can throw OwnerRefused, which problemOf reports as UNLOCK.
            val unlocked = owner.unlock(stored { createCipher(this@WalletModel) })
            // Without a setup, the wallet is made for the MAIN chain.
            val chain = state.setup?.chain ?: Chain.MAIN
            val info = stored { storeWords(this@WalletModel, unlocked, words, chain) }
            // newWords is cleared only after the words are stored, so a failure leaves them on
            // screen.
            state = state.copy(wallet = info, newWords = null, wordsWithoutWallet = false, snapshot = null)
            note(made)
            refresh()
        } catch (e: Exception) {
            state = state.copy(walletProblem = problemOf(e))
        } finally {
            state = state.copy(walletBusy = false)
        }
    }

    /** Typing new words clears the verdict on the earlier ones. */
    fun restoreEdited(blank: Boolean) {
        state = state.copy(walletProblem = null)
    }

    /**
     * The owner unlocks the vault's decryptor, and rebuildWalletInfo derives the info from the
     * stored words for the setup's chain, or MAIN when there is no setup. Any failure, including a
     * refused unlock, becomes walletProblem.
     */
    fun rebuildWallet(owner: Owner) = work {
        state = state.copy(walletBusy = true, walletProblem = null)
        try {
            val unlocked = owner.unlock(stored { vaultDecryptor(this@WalletModel) })
            val chain = state.setup?.chain ?: Chain.MAIN
            val info = stored { rebuildWalletInfo(this@WalletModel, chain, unlocked) }
            state = state.copy(wallet = info, wordsWithoutWallet = false, snapshot = null)
            note(Notice.WALLET_READY)
            refresh()
        } catch (e: Exception) {
            state = state.copy(walletProblem = problemOf(e))
        } finally {
            state = state.copy(walletBusy = false)
        }
    }

    /**
     * Runs only once the owner vouches. On success, wordsWithoutWallet is cleared because no words
     * remain to offer a rebuild from.
     */
    fun discardStoredWords(owner: Owner) = work {
        if (!vouched(owner)) return@work
        stored { destroyVault(this@WalletModel) }
            .onSuccess {
                state = state.copy(wordsWithoutWallet = false, walletProblem = null)
                note(Notice.WORDS_REMOVED)
            }
            .onFailure { state = state.copy(walletProblem = storeProblem(it)) }
    }

    /**
     * Runs only once the owner vouches. On success, the wallet, snapshot and draft leave state,
     * and refresh runs with no wallet.
     */
    fun removeWallet(owner: Owner) = work {
        if (!vouched(owner)) return@work
        stored { clearWallet(this@WalletModel) }
            .onSuccess {
                state = state.copy(wallet = null, snapshot = null, draft = null, wordsWithoutWallet = false)
                note(Notice.WALLET_REMOVED)
                refresh()
            }
            .onFailure { state = state.copy(walletProblem = storeProblem(it)) }
    }

    /** Saves an edited wallet and shows it; whether it was stored. */
    internal suspend fun change(edit: (WalletInfo) -> WalletInfo): Boolean {
        // Returns false without calling [edit] when there is no wallet. State takes the edited
        // wallet before the save and keeps it even if saving fails, and the failure is shown as
        // walletProblem.
        val next = edit(state.wallet ?: return false)
        state = state.copy(wallet = next)
        return stored { runCatching { wallets.save(next) } }.onFailure { state = state.copy(walletProblem = storeProblem(it)) }.isSuccess
    }

    /** The next receive address, as long as it stays within [WalletInfo.GAP] of the last one used. */
    fun nextAddress() = work {
        val wallet = state.wallet ?: return@work
        // The highest index reachable is nextReceive + GAP − 1. Without a snapshot, nextReceive
        // counts as 0, so the limit is GAP − 1.
        if (wallet.receiveIndex + 1 >= (state.snapshot?.nextReceive ?: 0) + WalletInfo.GAP) {
            note(Notice.ADDRESS_LIMIT)
            return@work
        }
        change { it.copy(receiveIndex = it.receiveIndex + 1) }
    }

    /** Doubles how far the addresses are looked at, up to [WalletInfo.MAX_LOOK]. */
    fun lookFurther() = work {
        val wallet = state.wallet ?: return@work
        // The window comes from the snapshot first, then from the gateway's window for the wallet.
        // Without either, nothing happens.
        val looked = state.snapshot?.lookedTo ?: gateway()?.windowOf(wallet) ?: return@work
        if (looked >= WalletInfo.MAX_LOOK) {
            note(Notice.LOOK_LIMIT)
            return@work
        }
        // For example, a window of 50 becomes 100, capped at MAX_LOOK.
        change { it.copy(lookTo = minOf(WalletInfo.MAX_LOOK, looked * 2)) }
        // The refresh walks the addresses again with the wider window.
        refresh()
    }

    /** Takes the key numbers back to where the address walk found the last used ones. */
    fun renumber() = work {
        val snapshot = state.snapshot ?: return@work
        // Unlike settle, which only raises the indices through maxOf, this can move them back down
        // to the snapshot's values.
        change { it.copy(receiveIndex = snapshot.nextReceive, changeIndex = snapshot.nextChange) }
    }

    fun saveHashrate(text: String) = work {
        // SAVED is shown only when change reports that the store took the edit.
        if (change { it.copy(hashrate = text.trim()) }) note(Notice.SAVED)
    }

    fun savePrice(price: String, currency: String) = work {
        // A blank price is allowed and clears the price. A non-blank price must give Format.value
        // a result for COIN in that currency, otherwise BAD_PRICE is shown and nothing is saved.
        if (price.isNotBlank() && Format.value(COIN, price, currency) == null) {
            state = state.copy(walletProblem = Problem(Problem.Kind.BAD_PRICE))
            return@work
        }
        state = state.copy(walletProblem = null)
        if (change { it.copy(price = price.trim(), currency = currency.trim()) }) note(Notice.SAVED)
    }

    fun saveLock(on: Boolean, owner: Owner) = work { saveLockBody(on, owner) }

    /**
     * Bad words are reported without going to the IO pool. Otherwise isSameWallet compares them
     * with the current wallet, and backupSame holds its verdict.
     */
    fun checkBackup(text: String) = work {
        val wallet = state.wallet ?: return@work
        val words = Words.split(text)
        wordsProblem(words)?.let {
            state = state.copy(backupProblem = it, backupSame = null)
            return@work
        }
        // The busy flag is set only after the words pass the checks, and it is cleared again below
        // on success or failure.
        state = state.copy(backupBusy = true, backupProblem = null, backupSame = null)
        asked { isSameWallet(words, wallet) }
            .onSuccess { state = state.copy(backupSame = it) }
            .onFailure { state = state.copy(backupProblem = problemOf(it)) }
        state = state.copy(backupBusy = false)
    }

    /** Typing new words clears the verdict on the earlier ones. */
    fun backupEdited(blank: Boolean) {
        state = state.copy(backupSame = null, backupProblem = null)
    }

    // ── Refresh, and the payments in flight ──

    fun refresh() {
        // Nothing happens without a setup, while a refresh is already running, or before the first
        // load has finished.
        val gateway = gateway() ?: return
        if (state.busy || !state.loaded) return
        // The wallet is captured before the fetch, so settle knows which wallet's pending payments
        // this snapshot was read for even if state.wallet changes meanwhile.
        val wallet = state.wallet
        state = state.copy(busy = true, problem = null)
        work {
            asked { fetchOutcome(gateway, wallet) }
                .onSuccess { settle(it, wallet) }
                .onFailure { state = state.copy(problem = problemOf(it)) }
            // busy is cleared after success or failure, which lets the next refresh start.
            state = state.copy(busy = false)
        }
    }

    /**
     * Shows a snapshot, moves the key numbers on to where the walk found use, and settles the
     * payments this app sent: arrived, beaten by another spend of their coins, gone from the node
     * (kept as dropped while there is room), or back at the node after being dropped. Only a steady
     * snapshot judges, and only the payments pending in the wallet it was [read] for.
     */
    private suspend fun settle(snapshot: Snapshot, read: WalletInfo?) {
        // The snapshot is shown even when no wallet is loaded.
        state = state.copy(snapshot = snapshot)
        val wallet = state.wallet ?: return
        // A payment added after the read, such as one confirmed while the fetch ran, is not in
        // judged and stays pending untouched. An unsteady snapshot judges nothing.
        val judged = if (snapshot.steady) read?.pending.orEmpty().map { it.txid }.toSet() else emptySet()
        // When several payments settle at once, only the last notice is shown.
        var said: Pair<Notice, String>? = null
        val pending = ArrayList<Pending>()
        val kept = ArrayList<Dropped>()
        val gone = ArrayList<Dropped>()
        for ((i, p) in wallet.pending.withIndex()) {
            // Each input, written as "txid:vout", is looked up in spentBy, which gives the txid of
            // the transaction that spent it.
            val spenders = p.inputs.mapNotNull { snapshot.spentBy[it] }
            when {
                // Both engines look at no more than this many waiting payments at once.
                i >= Engine.MAX_CHECKED || p.txid !in judged -> pending += p
                // For example, if input a:0 is spent by p itself, p has arrived and leaves
                // pending. If a:0 is spent by some other txid, p was beaten.
                p.txid in spenders -> said = Notice.PAYMENT_ARRIVED to p.txid
                spenders.isNotEmpty() -> said = Notice.PAYMENT_BEATEN to p.txid
                // The node holds it, so it is no longer unsure whether it arrived.
                p.txid in snapshot.held -> pending += p.copy(unsure = false)
                else -> {
                    // An input spent by nobody while the node no longer holds p means p is gone.
                    // It moves to dropped, and its unsure flag is not carried over.
                    said = Notice.PAYMENT_GONE to p.txid
                    gone += Dropped(p.txid, p.sentSat, p.feeSat, p.inputs, p.atMillis, p.inputSat)
                }
            }
        }
        // Dropped payments are only judged on a steady snapshot, and each one either leaves the
        // list, comes back to pending, or stays.
        for (d in wallet.dropped) {
            val spenders = d.inputs.mapNotNull { snapshot.spentBy[it] }
            when {
                !snapshot.steady -> kept += d
                d.txid in spenders -> said = Notice.PAYMENT_ARRIVED to d.txid
                spenders.isNotEmpty() -> said = Notice.PAYMENT_BEATEN to d.txid
                d.txid in snapshot.back -> {
                    said = Notice.PAYMENT_BACK to d.txid
                    // A payment that comes back is pending again with the default unsure value.
                    pending += Pending(d.txid, d.sentSat, d.feeSat, d.inputs, atMillis = d.atMillis, inputSat = d.inputSat)
                }
                else -> kept += d
            }
        }
        // The key indices only move forward here.
        val next = wallet.copy(
            receiveIndex = maxOf(wallet.receiveIndex, snapshot.nextReceive),
            changeIndex = maxOf(wallet.changeIndex, snapshot.nextChange),
            pending = pending,
            // A payment gone from the node is kept as dropped while there is room.
            dropped = (kept + gone).take(WalletInfo.MAX_DROPPED),
        )
        // Only a real difference is saved, so a refresh that changes nothing does not write the
        // store.
        if (next != wallet) change { next }
        // The txid becomes the notice detail, which note would otherwise clear.
        said?.let { (notice, txid) -> state = state.copy(notice = notice, noticeDetail = txid) }
    }

    fun forgetDropped(txid: String, owner: Owner) = work {
        // Runs only once the owner vouches, and removes every dropped entry with that txid.
        if (!vouched(owner)) return@work
        change { it.copy(dropped = it.dropped.filter { d -> d.txid != txid }) }
    }

    // ── Send ──

    fun prepare(to: String, amount: String, spendAll: Boolean, feeRate: Long) =
        startSend(state.setup?.chain, to, amount, feeRate, spendAll)

    /** Plans a payment of [amount], or of everything, for the owner to confirm. */
    fun startSend(chain: Chain?, address: String, amount: String, feeRate: Long, spendAll: Boolean) {
        // Without a wallet or a setup, nothing happens and no problem is shown.
        val wallet = state.wallet ?: return
        val gateway = gateway() ?: return
        // A null sat with spendAll means everything. With spendAll false, null means the amount
        // failed to parse.
        val sat = if (spendAll) null else Format.parseCoins(amount)
        // The first failing check wins. For example, a bad address with a bad amount reports
        // BAD_ADDRESS.
        val refused = when {
            // An address counts as valid only if Qrh can build a script for it on the setup's
            // chain.
            chain == null || runCatching { Qrh.scriptForAddress(chain, address.trim()) }.isFailure -> Problem.Kind.BAD_ADDRESS
            !spendAll && sat == null -> Problem.Kind.BAD_AMOUNT
            wallet.pending.size >= WalletInfo.MAX_PENDING -> Problem.Kind.TOO_MANY_WAITING
            // A payment whose delivery is unsure blocks new sends until a refresh finds it held,
            // which clears unsure.
            wallet.pending.any { it.unsure } -> Problem.Kind.OUTCOME_OPEN
            // A full dropped list also blocks sending, because confirmSend keeps a refused payment
            // as dropped only while there is room.
            wallet.dropped.size >= WalletInfo.MAX_DROPPED -> Problem.Kind.NO_ROOM
            else -> null
        }
        if (refused != null) {
            state = state.copy(sendProblem = Problem(refused))
            return
        }
        state = state.copy(sending = true, sendProblem = null, sentTxid = null)
        work {
            // Inputs already spent by pending payments are passed to the planner as used.
            val used = wallet.pending.flatMap { it.inputs }.toSet()
            asked { planOutcome(gateway, wallet, address.trim(), sat, feeRate, used) }
                .onSuccess { state = state.copy(draft = Draft(address.trim(), it, spendAll, wallet.unanswered.size)) }
                .onFailure { state = state.copy(sendProblem = problemOf(it)) }
            state = state.copy(sending = false)
        }
    }

    /** Signs the draft once the owner unlocks the words, and hands it to the node. */
    fun confirmSend(owner: Owner) = work {
        val draft = state.draft ?: return@work
        val wallet = state.wallet ?: return@work
        val gateway = gateway() ?: return@work
        state = state.copy(sending = true, sendProblem = null)
        try {
            // The owner unlocks the vault's decryptor, and signDraft opens the words with it. A
            // refusal or a signing failure lands in the catch block below.
            val unlocked = owner.unlock(stored { vaultDecryptor(this@WalletModel) })
            val signed = asked { signDraft(gateway, wallet, draft, this@WalletModel, unlocked) }
            val plan = draft.plan
            // Inputs are written as "txid:vout", the same form settle looks up in
            // snapshot.spentBy.
            val inputs = plan.inputs.map { "${it.txid}:${it.vout}" }.toSet()
            val now = System.currentTimeMillis()
            // A successful deliverSpend yields whether delivery was certain. If it was not, the
            // payment is still recorded as pending, but marked unsure.
            asked { deliverSpend(gateway, signed) }
                .onSuccess { delivered ->
                    val sent = Pending(signed.txid, plan.sentSat, plan.feeSat, inputs, !delivered, now, plan.inputSat)
                    change {
                        it.copy(
                            pending = it.pending + sent,
                            changeIndex = if (plan.changeSat > 0) maxOf(it.changeIndex, wallet.changeIndex + 1) else it.changeIndex,
                        )
                    }
                    state = if (delivered) state.copy(draft = null, sentTxid = signed.txid)
                    else state.copy(draft = null, sendProblem = Problem(Problem.Kind.UNSURE, signed.txid))
                    refresh()
                }
                .onFailure { why ->
                    val reason = (why as? EngineError)?.detail ?: why.message ?: ""
                    // Room is judged on the wallet captured at the start. With no room, the
                    // refused payment is not recorded anywhere.
                    if (wallet.dropped.size < WalletInfo.MAX_DROPPED) {
                        change { it.copy(dropped = it.dropped + Dropped(signed.txid, plan.sentSat, plan.feeSat, inputs, now, plan.inputSat)) }
                        state = state.copy(draft = null, sendProblem = Problem(Problem.Kind.REFUSED_KEPT, reason))
                    } else {
                        state = state.copy(draft = null, sendProblem = Problem(Problem.Kind.REFUSED_NO_ROOM, reason))
                    }
                }
        } catch (e: Exception) {
            // This covers failures before delivery, such as unlocking, signing or the store reads.
            state = state.copy(sendProblem = problemOf(e))
        } finally {
            state = state.copy(sending = false)
        }
    }

    fun cancelSend() {
        // Also clears any problem from the last attempt.
        state = state.copy(draft = null, sendProblem = null)
    }

    fun clearSent() {
        // Clears only the txid of the last sent payment, leaving any draft or problem as it is.
        state = state.copy(sentTxid = null)
    }

    // ── Paper wallet ──

    fun openPaper(text: String) {
        // Without a setup, nothing happens. Bad words are reported before the stored words or the
        // spent set change.
        val gateway = gateway() ?: return
        val words = Words.split(text)
        wordsProblem(words)?.let {
            state = state.copy(paperProblem = it)
            return
        }
        paperWords = words
        paperSpent = emptySet()
        lookAtPaper(gateway, words)
    }

    private fun lookAtPaper(gateway: Gateway, words: List<String>) {
        // Each look clears paperDraft, so a plan made from an earlier look cannot be confirmed
        // against new coins.
        state = state.copy(paperBusy = true, paperProblem = null)
        work {
            asked { paperLookOutcome(gateway, words, paperSpent) }
                .onSuccess { state = state.copy(paper = it, paperDraft = null) }
                .onFailure { state = state.copy(paperProblem = problemOf(it)) }
            state = state.copy(paperBusy = false)
        }
    }

    fun clearPaperFeedback() {
        state = state.copy(paperProblem = null)
    }

    /** Plans the paper's coins to [to]: all of them, or [keep] there and the rest to [rest]. */
    fun sendPaperWallet(to: String, keep: String, rest: String, feeRate: Long) {
        // Without a paper look or a setup, nothing happens. A blank keep means sending everything.
        val found = state.paper ?: return
        val gateway = gateway() ?: return
        val keepSat = if (keep.isBlank()) null else Format.parseCoins(keep)
        if (keep.isNotBlank() && keepSat == null) {
            state = state.copy(paperProblem = Problem(Problem.Kind.BAD_AMOUNT))
            return
        }
        // A blank rest address becomes null.
        val restTo = rest.trim().ifBlank { null }
        state = state.copy(paperBusy = true, paperProblem = null)
        work {
            asked { runCatching { gateway.paperPlan(found, to.trim(), feeRate, keepSat, restTo) } }
                .onSuccess { state = state.copy(paperDraft = PaperDraft(it, to.trim(), restTo.takeIf { keepSat != null })) }
                .onFailure { state = state.copy(paperProblem = problemOf(it)) }
            state = state.copy(paperBusy = false)
        }
    }

    /**
     * Needs a looked-at paper, a draft, the stored words and a setup, and does nothing without any
     * one of them.
     */
    fun confirmPaperWallet() {
        val found = state.paper ?: return
        val draft = state.paperDraft ?: return
        val words = paperWords ?: return
        val gateway = gateway() ?: return
        state = state.copy(paperBusy = true, paperProblem = null)
        work {
            // Delivery runs only after signing succeeds, and a failure in either goes to onFailure
            // as one Result.
            val sent = asked { paperSign(gateway, found, draft, words).mapCatching { it to deliverSpend(gateway, it).getOrThrow() } }
            sent.onSuccess { (signed, delivered) ->
                paperSpent = paperSpent + draft.plan.inputs.map { "${it.txid}:${it.vout}" }
                state = state.copy(paper = null, paperDraft = null, paperTxid = signed.txid)
                // An uncertain delivery still clears the paper and shows the txid as UNSURE.
                if (!delivered) state = state.copy(paperProblem = Problem(Problem.Kind.UNSURE, signed.txid))
            }.onFailure { state = state.copy(paperProblem = paperRefusal(problemOf(it), gateway.ownersNode)) }
            state = state.copy(paperBusy = false)
        }
    }

    /** Looks at the paper again, leaving out the coins just sent. */
    fun refreshPaper() {
        // Without a setup or stored paper words, nothing happens.
        val gateway = gateway() ?: return
        lookAtPaper(gateway, paperWords ?: return)
    }

    /**
     * The words and the spent set leave the fields as well as the screen state.
     */
    fun clearPaperWallet() {
        paperWords = null
        paperSpent = emptySet()
        state = state.copy(paper = null, paperDraft = null, paperProblem = null, paperTxid = null)
    }

    // ── Self-test ──

    fun runSelfTest() {
        // runSelfCheck runs on the Default pool. An empty detail counts as passed, and any text
        // counts as failed and is shown.
        state = state.copy(selfTest = SelfTest.RUNNING, selfTestDetail = "")
        work {
            val detail = withContext(Dispatchers.Default) { runSelfCheck() }
            state = state.copy(selfTest = if (detail.isEmpty()) SelfTest.PASSED else SelfTest.FAILED, selfTestDetail = detail)
        }
    }

    companion object {
        /** The fee rates offered, in sat/vB. */
        val FEE_RATES = listOf(1L, 2L, 5L, 10L, 20L)

        /** A snapshot older than this is read again when the screen comes back. */
        const val STALE_MILLIS = 60_000L

        /**
         * Used only as the amount savePrice hands to Format.value when checking a price.
         */
        private const val COIN = 100_000_000L
    }
}
