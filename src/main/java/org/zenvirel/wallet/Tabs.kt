/*
 * Draws the wallet app's main Compose screens: overview, receive, send, history, mining and
 * settings, plus the no-wallet, backup-check and paper-wallet blocks they embed. Each screen reads
 * WalletState to decide what to show and passes each user action to a WalletModel method, adding
 * the Owner where that method takes one. Short-lived input, such as typed words, addresses,
 * amounts and dialog flags, lives in Compose state owned by the tab and is handed to helper
 * composables as MutableState. Two-step actions follow the same order: a form calls the model, and
 * once the state carries a draft, a confirmation view replaces the form until it is confirmed or
 * cancelled.
 */
package org.zenvirel.wallet

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import north.core.Chain
import north.core.Plan
import north.node.Balance
import north.node.Movement

// Scrollable full-size page using the shared screen padding and gap.
@Composable
private fun Page(content: @Composable () -> Unit) = Column(
    Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(screenPadding),
    verticalArrangement = gap,
) { content() }

// Indeterminate progress bar with a caption below it.
@Composable
private fun Busy(textId: Int) = Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    // The bar is given no progress value, so it keeps animating for as long as the caller keeps
    // Busy in composition.
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(stringResource(textId), style = MaterialTheme.typography.bodySmall)
}

/**
 * Shown wherever state.wallet is null. Which branch appears depends only on
 * state.wordsWithoutWallet: with stored words the user can rebuild the wallet from them or discard
 * them behind a confirmation; without them the user picks a word count and starts a new wallet.
 */
@Composable
private fun NoWallet(model: WalletModel, state: WalletState, owner: Owner) {
    // Words are stored but there is no wallet: rebuild it or discard the words.
    if (state.wordsWithoutWallet) {
        // Saved across configuration changes, so a discard dialog that is open stays open after
        // rotation.
        var showConfirm by rememberSaveable { mutableStateOf(false) }
        Block(stringResource(R.string.stored_words_title)) {
            Text(stringResource(R.string.stored_words_text))
            // Show the current wallet problem, if any.
            ProblemCard(problem = state.walletProblem, tag = "wallet-problem")
            // The click lambda is remembered on model and owner, so the Button gets the same
            // instance on each recomposition while those two stay the same.
            Button(
                onClick = remember(model, owner) { { model.rebuildWallet(owner) } },
                modifier = Modifier.fillMaxWidth().testTag("wallet-rebuild"),
            ) { Text(stringResource(R.string.stored_words_rebuild)) }
            TextButton(
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth().testTag("words-discard"),
            ) { Text(stringResource(R.string.stored_words_discard)) }
        }
        // Discarding happens only from this dialog's confirm button, which closes the dialog
        // before calling discardStoredWords; dismissing or Cancel only closes it.
        if (showConfirm) {
            AlertDialog(
                onDismissRequest = { showConfirm = false },
                title = { Text(stringResource(R.string.stored_words_discard)) },
                text = { Text(stringResource(R.string.wallet_remove_text)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showConfirm = false
                            model.discardStoredWords(owner)
                        },
                        modifier = Modifier.testTag("words-discard-yes"),
                    ) { Text(stringResource(R.string.wallet_remove_yes)) }
                },
                dismissButton = {
                    TextButton(onClick = { showConfirm = false }) {
                        Text(stringResource(R.string.cancel))
                    }
                },
            )
        }
    } else {
        // Word count of the wallet to create; starts at 24.
        val count = rememberSaveable { mutableIntStateOf(24) }
        // The word-count state is created here and passed in, so NoWalletContent only reads and
        // writes it.
        Block(stringResource(R.string.wallet_none_title)) {
            NoWalletContent(model, count)
        }
    }
}

// Empty-wallet view: choose the recovery phrase length, then create a new wallet.
@Composable
private fun NoWalletContent(model: WalletModel, wordCount: MutableIntState) {
    Text(stringResource(R.string.wallet_none_text))
    Text(stringResource(R.string.words_count_title), style = MaterialTheme.typography.labelMedium)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both chips write one shared int state, so at most one of them reads as selected; with
        // the value 12 only the second is highlighted, with 24 only the first.
        FilterChip(selected = wordCount.intValue == 24, onClick = { wordCount.intValue = 24 },
            label = { Text("24") }, modifier = Modifier.testTag("words-24"))
        FilterChip(selected = wordCount.intValue == 12, onClick = { wordCount.intValue = 12 },
            label = { Text("12") }, modifier = Modifier.testTag("words-12"))
    }
    Text(stringResource(R.string.words_count_text), style = MaterialTheme.typography.bodySmall)
    // startNewWallet receives the length chosen at press time, for example 12 after the 12 chip
    // was tapped, or 24 if no chip was touched.
    Button(
        onClick = { model.startNewWallet(wordCount.intValue) },
        modifier = Modifier.fillMaxWidth().testTag("wallet-new")
    ) { Text(stringResource(R.string.wallet_new)) }
    Text(stringResource(R.string.wallet_restore_hint),
        style = MaterialTheme.typography.bodySmall)
}

/**
 * Offers to widen the address search. OverviewContent shows it only when the snapshot sets
 * wantsFurther; the text states how far the search has gone, and the button appears only while
 * lookedTo is below WalletInfo.MAX_LOOK.
 */
@Composable
private fun LookFurther(model: WalletModel, snapshot: Snapshot) {
    Block(stringResource(R.string.further_title)) {
        Text(
            stringResource(pick(R.string.further_text, R.string.further_text_server), snapshot.lookedTo.toString()),
            modifier = Modifier.testTag("further-text")
        )
        if (snapshot.lookedTo < WalletInfo.MAX_LOOK) {
            // The label proposes doubling the reach, capped: lookedTo 20 reads 40 unless MAX_LOOK
            // is lower, in which case MAX_LOOK is shown. The click itself only calls lookFurther;
            // the doubled number appears only in the label.
            Button(
                onClick = model::lookFurther,
                modifier = Modifier.fillMaxWidth().testTag("look-further")
            ) { Text(stringResource(R.string.further_go, minOf(WalletInfo.MAX_LOOK, snapshot.lookedTo * 2).toString())) }
        }
    }
}

/**
 * Top-level overview screen. Without a setup it returns before drawing anything. The scrolling
 * content comes from OverviewContent, and the forget-dropped dialog is drawn outside the Page so
 * it overlays it. The dialog opens whenever confirmForget holds a txid, which OverviewContent sets
 * from each dropped payment's Forget button.
 */
@Composable
fun OverviewTab(
    model: WalletModel,
    state: WalletState,
    owner: Owner,
    go: (Section) -> Unit,
) {
    val setup = state.setup ?: return
    val snap = state.snapshot
    // Id of the dropped note waiting for a forget confirmation, if any.
    val confirmForget = rememberSaveable { mutableStateOf<String?>(null) }

    Page {
        OverviewContent(model, state, snap, go, owner, confirmForget, setup)
    }

    // The pending txid is kept with rememberSaveable, so an open confirmation survives recreation
    // and reopens for the same transaction.
    confirmForget.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmForget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // The pending id is cleared before the forget is asked for, while Cancel
                    // or dismiss only clears it.
                    forgetDroppedAndReset(model, id, owner, confirmForget)
                }, modifier = Modifier.testTag("dropped-forget-yes")) { Text(stringResource(R.string.dropped_forget_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmForget.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.dropped_forget_title)) },
            text = { Text(stringResource(R.string.dropped_forget_text)) },
        )
    }
}

/**
 * The confirmation is cleared before the model call, so it is reset even if forgetDropped throws.
 */
private fun forgetDroppedAndReset(
    model: WalletModel,
    txid: String,
    owner: Owner,
    confirmForget: MutableState<String?>
) {
    confirmForget.value = null
    model.forgetDropped(txid, owner)
}

/**
 * Shows at most three of the newest movements, each as a row of kind, block and signed amount, or
 * nothing at all when there are none.
 */
@Composable
private fun Recent(snapshot: Snapshot) {
    // The newest of your own when you have any, otherwise the newest watched.
    val recent = remember(snapshot) {
        // ifEmpty falls back to the watched movements only when the wallet has no movements of its
        // own; the two lists are never mixed here, unlike the history tab. The highest block comes
        // first, and equal heights go by ascending txid, so the same set always appears in the
        // same order.
        snapshot.moves.ifEmpty { snapshot.watchedMoves }
            .sortedWith(compareByDescending<Movement> { it.height }.thenBy { it.txid })
            .take(3)
    }
    // With no movements of either kind, the whole section, title included, is left out.
    if (recent.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.recent_title),
            modifier = Modifier.padding(bottom = 6.dp),
            color = Sky.quiet,
            style = MaterialTheme.typography.labelLarge
        )
        for (move in recent) {
            HorizontalDivider(color = Sky.line)
            // Summary: who, block, signed total.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = when {
                            // A coinbase, your own or watched, is reward flow not a payment:
                            // title it Reward
                            move.coinbase -> stringResource(R.string.output_reward)
                            // A net of exactly zero counts as received.
                            move.netSat >= 0 -> stringResource(R.string.history_received)
                            else -> stringResource(R.string.history_paid)
                        }.replaceFirstChar { it.titlecase() },
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = stringResource(R.string.recent_block, move.height),
                        color = Sky.quiet,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Zero and positive amounts use the Sky.star colour; negative ones use the normal
                // text colour.
                Text(
                    text = Format.signed(move.netSat),
                    modifier = Modifier.testTag("recent-amount"),
                    color = if (move.netSat >= 0) Sky.star else Sky.text,
                    style = MaterialTheme.typography.bodyMedium.merge(figures)
                )
            }
        }
    }
}

/**
 * Shows the current receive address as a QR code and as text, with Copy and Next buttons. Without
 * a wallet it shows NoWallet instead and stops; the notice card comes first in both cases.
 */
@Composable
fun ReceiveTab(model: WalletModel, state: WalletState, owner: Owner) {
    val info = state.wallet
    val context = LocalContext.current
    Page {
        NoticeCard(model, state)
        if (info == null) {
            NoWallet(model, state, owner)
            return@Page
        }
        // Derive the receive address again only when the wallet or its index changes.
        val address = remember(info.xpub, info.receiveIndex) {
            // Derivation runs inside remember, so a recomposition with the same xpub and index
            // reuses the string, and a new receiveIndex in the state yields a new address.
            info.watchKey().address(0, info.receiveIndex)
        }
        Block(title = stringResource(R.string.receive_title)) {
            QrCode(address, Modifier.fillMaxWidth().padding(horizontal = 24.dp))
            Mono(address, tag = "receive-address")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The copied text is the same derived address that the QR code and Mono line show.
                Button(onClick = { copyToClipboard(context, "NORTH address", address) }) {
                    Text(stringResource(R.string.copy))
                }
                OutlinedButton(
                    onClick = model::nextAddress,
                    modifier = Modifier.testTag("next-address"),
                ) { Text(stringResource(R.string.receive_next)) }
            }
            // The note counts addresses from one, so receiveIndex 0 is shown as 1 and 4 as 5.
            Text(
                stringResource(R.string.receive_note, info.receiveIndex + 1),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One chip per entry of WalletModel.FEE_RATES. A chip is selected only when its rate equals rate
 * exactly, so a rate outside that list leaves every chip unselected; choose receives the tapped
 * rate, and the caller stores it.
 */
@Composable
private fun FeeChips(rate: Long, choose: (Long) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.send_fee_rate))
        WalletModel.FEE_RATES.forEach { r ->
            FilterChip(
                selected = r == rate,
                onClick = { choose(r) },
                label = { Text(r.toString()) },
            )
        }
    }
}

/**
 * Lays out the summary fields of a plan: the recipient, amount, fee, change (when shown and
 * non-zero), input count and size.
 */
@Composable
private fun PlanFields(plan: Plan, to: String, sentSat: Long, showChange: Boolean = true) {
    Text(stringResource(R.string.send_to), style = MaterialTheme.typography.labelMedium)
    Mono(to)
    Field(stringResource(R.string.send_amount), Format.coins(sentSat), "plan-amount")
    Field(stringResource(R.string.send_fee), Format.coins(plan.feeSat), "plan-fee")
    // Change is hidden when showChange is false or changeSat is zero; the paper-wallet
    // confirmation passes false.
    if (showChange && plan.changeSat > 0) {
        Field(stringResource(R.string.send_change), Format.coins(plan.changeSat))
    }
    Field(stringResource(R.string.send_inputs), plan.inputs.size.toString())
    Field(stringResource(R.string.send_size), "${plan.vsize} vB")
}

/**
 * Send screen made of stacked parts: the sent-txid block after a broadcast, then either the form
 * or, once state.draft is set, its confirmation. The form calls model.prepare, and the
 * confirmation ends through confirmSend or cancelSend. The form fields are held here, so they
 * outlive the switch between form and confirmation.
 */
@Composable
fun SendTab(model: WalletModel, state: WalletState, owner: Owner) {
    val context = LocalContext.current
    // Address, amount, send-everything flag, fee rate and scanner flag are all saved across
    // recreation; the fee rate starts at 2.
    val to = rememberSaveable { mutableStateOf("") }
    val amount = rememberSaveable { mutableStateOf("") }
    val spendAll = rememberSaveable { mutableStateOf(false) }
    val feeRate = rememberSaveable { mutableStateOf(2L) }
    val scanning = rememberSaveable { mutableStateOf(false) }
    // String resource of a note shown under the form, if any.
    val sendNote = remember { mutableStateOf<Int?>(null) }
    // chain is null without a setup; the form then accepts no scanned address and pastes the
    // trimmed clipboard text as it is.
    val chain = state.setup?.chain
    // A granted camera permission opens the scanner; a refusal sets scan_denied in sendNote.
    // sendNote is plain remember, so that note is lost on recreation, and sendTabContent shows it
    // in the same slot as its scan errors.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning.value = true else sendNote.value = R.string.scan_denied
    }

    Page {
        // NoWallet replaces the whole tab when there is no wallet.
        if (state.wallet == null) { NoWallet(model, state, owner); return@Page }

        // The sent block is drawn above the form or confirmation, not instead of it.
        val sent = state.sentTxid
        if (sent != null) Block(stringResource(R.string.sent_title)) {
            Text(stringResource(pick(R.string.sent_text, R.string.sent_text_server)))
            Mono(sent, tag = "sent-txid")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { copyToClipboard(context, "txid", sent) }) {
                    Text(stringResource(R.string.copy))
                }
                // Send another clears the model's sent txid plus the address, amount and
                // everything flag; the fee rate is kept.
                TextButton(onClick = { model.clearSent(); to.value = ""; amount.value = ""; spendAll.value = false }) {
                    Text(stringResource(R.string.send_another))
                }
            }
        }

        val draft = state.draft
        if (draft == null) Block(stringResource(R.string.send_title)) {
            sendTabContent(state, to, chain, scanning, amount, spendAll, feeRate, model, context, launcher, sendNote)
        } else {
            Block(stringResource(R.string.send_confirm_title)) {
                // For send everything, the amount shown is the first payment's amount rather than
                // plan.sentSat; with payments[0].amountSat 99_000 the screen shows 99_000 whatever
                // sentSat holds.
                PlanFields(draft.plan, draft.to, if (draft.everything) draft.plan.payments[0].amountSat else draft.plan.sentSat)
                if (draft.against > 0) Text(stringResource(R.string.send_against_text),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("send-against"))
                // The wait check runs against the current clock on each composition, so the red
                // warning can appear on a later recomposition without any change in state.
                if (state.pending.any { it.waitsLong(System.currentTimeMillis()) }) {
                    Text(stringResource(R.string.send_beside_waiting),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("send-beside-waiting"))
                }
                if (draft.plan.leftBehind > 0) {
                    // A positive leftBehind adds a red note giving the number of inputs used and
                    // the leftBehind count.
                    Text(stringResource(R.string.partial_note, draft.plan.inputs.size.toString(), draft.plan.leftBehind),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(stringResource(R.string.send_confirm_text), style = MaterialTheme.typography.bodySmall)
                ProblemCard(state.sendProblem, "send-problem")
                if (state.sending) Busy(R.string.sending)
                // Both buttons are disabled while state.sending, so confirm cannot be pressed
                // twice and the draft cannot be cancelled mid-send.
                Button(onClick = { model.confirmSend(owner) }, modifier = Modifier.fillMaxWidth().testTag("send-go"),
                    enabled = !state.sending) { Text(stringResource(R.string.send_go)) }
                TextButton({ model.cancelSend() }, modifier = Modifier.fillMaxWidth(), enabled = !state.sending) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}

/**
 * Shows the wallet's movement history in a lazy list, or a placeholder when
 * there is no snapshot yet.
 */
@Composable
fun HistoryTab(state: WalletState) {
    val snapshot = state.snapshot
    // Without a snapshot the tab shows the general problem and a none text on a scrolling Page,
    // and returns before any list is built.
    if (snapshot == null) {
        Page {
            ProblemCard(state.problem)
            Text(stringResource(R.string.history_none))
        }
        return
    }

    // Own and watched movements together, newest first; equal heights ordered by transaction id.
    val lines = remember(snapshot) {
        // Each line carries a flag for its origin, used both for the key prefix and for the whose
        // label.
        val own = snapshot.moves.map { Line(it, true) }
        val watched = snapshot.watchedMoves.map { Line(it, false) }
        (own + watched).sortedWith(
            compareByDescending<Line> { it.move.height }.thenBy { it.move.txid },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When the history is not whole, a leading notice item comes before every movement.
        if (!snapshot.historyWhole) {
            item(content = TabsTexts.historyNotWholeItem)
        }
        // An empty list still composes the notice item, if any, followed by a none item.
        if (lines.isEmpty()) item(content = TabsTexts.historyNoneItem)
        // The key prefixes w for own lines and a for watched lines, so a transaction in both lists
        // gets two distinct keys; lazy list keys must be unique, and the prefix keeps them so.
        items(
            count = lines.size,
            key = { i -> lines[i].let { (if (it.own) "w" else "a") + it.move.txid } },
        ) { i ->
            val line = lines[i]
            val move = line.move
            // The coinbase check comes first, so a reward reads as one whatever its net.
            val kind = when {
                move.coinbase -> stringResource(R.string.output_reward)
                move.netSat >= 0 -> stringResource(R.string.history_received)
                else -> stringResource(R.string.history_paid)
            }
            // Received, paid or reward, and whose: the wallet's own or a watched address's.
            Block(kind.replaceFirstChar { it.titlecase() } + " · " +
                stringResource(if (line.own) R.string.history_wallet else R.string.history_watched)) {
                Field(stringResource(R.string.send_amount), Format.signed(move.netSat), "history-amount")
                // The block line pairs the height label with the movement time formatted by
                // Format.dateTime.
                Field(stringResource(R.string.recent_block, move.height), Format.dateTime(move.time))
                // The fee is known only where every input was one of the traced coins.
                move.feeSat?.let { Field(stringResource(R.string.send_fee), Format.coins(it)) }
                // The full txid closes each entry in monospace.
                Mono(move.txid)
            }
        }
    }
}

/**
 * Mining screen. Without a snapshot it shows the problem and stops. Otherwise it counts the
 * coinbase rewards found and shows network hashrate and block time when the snapshot has them.
 * When the wallet has a saved hashrate, it also estimates the share and the blocks and coins to
 * expect per day.
 */
@Composable
fun MiningTab(model: WalletModel, state: WalletState) {
    val snap = state.snapshot
    // The field's starting text follows the saved hashrate; the saved value is the key, so a new
    // stored value re-seeds the field, while edits not yet saved live only in this state.
    var hashrateInput by rememberSaveable(state.wallet?.hashrate) {
        mutableStateOf(state.wallet?.hashrate ?: "")
    }

    Page {
        NoticeCard(model, state)

        if (snap == null) {
            ProblemCard(state.problem)
            Text(stringResource(R.string.history_none))
            return@Page
        }

        // Coinbase rewards among this wallet's and the watched movements.
        val mined = (snap.moves + snap.watchedMoves).filter { it.coinbase }
        // atMillis is divided by 1000 and compared with movement times, so the cutoff is one day
        // before the snapshot: atMillis 200_000_000 gives 200_000 - 86_400 = 113_600, and every
        // reward at time 113_600 or later counts toward lastDay.
        val dayCutoff = snap.atMillis / 1000 - 86_400
        val lastDay = mined.count { it.time >= dayCutoff }

        Block(stringResource(R.string.mining_found)) {
            Field(stringResource(R.string.mining_blocks), mined.size.toString(), tag = "mining-blocks")
            // Coins found sums receivedSat over all coinbase movements, own and watched together.
            Field(stringResource(R.string.mining_coins), Format.coins(mined.sumOf { it.receivedSat }))
            Field(stringResource(R.string.mining_last_day), lastDay.toString())
            // The extra note appears only when LocalOverServer is true.
            if (LocalOverServer.current) {
                Text(
                    stringResource(R.string.mining_found_note_server),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Coinbase outputs that are not spendable yet, and how many
            // blocks remain until the next one matures.
            val imminent = snap.coins
                .filter { it.coinbase && !it.spendableAt(snap.tip) }
                .map { it.height } +
                (snap.watched?.immature?.map { it.height } ?: emptyList())
            if (imminent.isNotEmpty()) {
                // imminent.size counts own immature coinbase coins and watched immature entries
                // together. nextIn counts from snap.tip to the lowest of their heights plus
                // MATURITY: with the lowest at 500 and the tip at 560 it is 500 + MATURITY - 560.
                val nextIn = imminent.min() + Balance.MATURITY - snap.tip
                Text(
                    stringResource(R.string.immature_note, imminent.size) + " " +
                        pluralStringResource(R.plurals.next_matures, nextIn, nextIn),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Block(stringResource(R.string.mining_network)) {
            // Hashrate and block time rows appear only when the snapshot carries each value.
            snap.hashps?.let { Field(stringResource(R.string.mining_hashrate), Format.hashrate(it)) }
            snap.secondsPerBlock?.let {
                Field(stringResource(R.string.mining_block_time), "${Format.decimal(it, 0)} s")
            }
            // When LocalOverServer is true and there is no network hashrate, a note stands in for
            // the missing figures.
            if (LocalOverServer.current && snap.hashps == null) {
                Text(
                    stringResource(R.string.mining_network_none_server),
                    modifier = Modifier.testTag("mining-no-network"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Without a wallet there is nowhere to store a hashrate, so only a note appears in place
        // of the field.
        Block(stringResource(R.string.mining_mine)) {
            // The hashrate is entered by hand and saved with the button.
            if (state.wallet == null) {
                Text(
                    stringResource(R.string.mining_needs_wallet),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                OutlinedTextField(
                    value = hashrateInput,
                    onValueChange = { hashrateInput = it },
                    modifier = Modifier.fillMaxWidth().testTag("my-hashrate"),
                    label = { Text(stringResource(R.string.mining_my_hashrate)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Saving passes the raw field text; parsing happens below, on the stored value.
                OutlinedButton(
                    onClick = { model.saveHashrate(hashrateInput) },
                    modifier = Modifier.testTag("save-hashrate"),
                ) { Text(stringResource(R.string.save)) }
            }

            // Only the stored hashrate drives the estimate, not hashrateInput. A comma decimal
            // such as "2,5" reads as 2.5, and text that is not a number gives null, which hides
            // the whole estimate.
            val mine = state.wallet?.hashrate?.replace(',', '.')?.toDoubleOrNull()
            val networkHs = snap.hashps
            val tBlock = snap.secondsPerBlock
            // Each of the three figures must be present and positive, which keeps the divisions
            // below from dividing by zero or producing negative estimates.
            if (mine != null && mine > 0 && networkHs != null && networkHs > 0 && tBlock != null && tBlock > 0) {
                // Share of the network's hashrate, capped at the whole network.
                val share = ((mine * 1000.0) / networkHs).coerceAtMost(1.0)
                // Expected blocks per day are the day's seconds times the share, divided by block
                // time. mine 5 against a network of 1_000_000 gives share 5 × 1000 / 1_000_000 =
                // 0.005, shown as 0.5 %, and with 60-second blocks perDay is 86_400 × 0.005 / 60 =
                // 7.2.
                val perDay = (86_400.0 * share) / tBlock
                Field(stringResource(R.string.mining_share), "${Format.decimal(share * 100, 1)} %", tag = "mining-share")
                Field(stringResource(R.string.mining_expected), Format.decimal(perDay, 1))

                // Expected coins per day, from the reward of the highest found block.
                val coinbase = mined.maxByOrNull { it.height }
                // Only the reward of the highest found block is used: with receivedSat 1_000_000
                // and perDay 7.2 the expected coins are 7_200_000, with any fraction dropped by
                // toLong.
                if (coinbase != null) {
                    Field(
                        stringResource(R.string.mining_expected_coins),
                        Format.coins((coinbase.receivedSat * perDay).toLong()),
                    )
                }

                // Blocks found in the last day as a percentage of the expected number.
                if (perDay > 0) {
                    // Luck compares the blocks found in the last day with perDay: 3 found against
                    // 7.2 expected gives 41.67, shown with no decimals.
                    Field(stringResource(R.string.mining_luck), "${Format.decimal((lastDay / perDay) * 100, 0)} %")
                }

                // The closing note appears only together with the estimate.
                Text(
                    stringResource(R.string.mining_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Settings screen. With a wallet it offers the descriptor from watchKey, the lock setting, search
 * range and renumbering, removal, the backup check and the price. Without one it shows NoWallet
 * and, when no words are stored, a restore form. The mining link, notifications, paper wallet,
 * node, self-test and about blocks follow in both cases, and the remove and forget confirmations
 * are drawn after the page.
 */
@Composable
fun MoreTab(
    model: WalletModel,
    state: WalletState,
    owner: Owner,
    go: (Section) -> Unit,
) {
    val context = LocalContext.current
    val wallet = state.wallet

    SecureWindow()
    WordsOnScreen()

    // The restore text uses remember keyed on state.typedEpoch rather than rememberSaveable, so it
    // is not written to saved instance state and is lost on recreation; a new epoch from the state
    // replaces it with an empty string.
    val restoringText = remember(state.typedEpoch) { mutableStateOf("") }
    var restoring by restoringText
    // Keyed on Unit, so forgetPaperWallet runs once, when this tab leaves composition, and not on each
    // recomposition.
    DisposableEffect(Unit) { onDispose { forgetPaperWallet(model) } }

    // Clear the restore text once a wallet is present.
    LaunchedEffect(wallet?.xpub) {
        // When a wallet appears or its xpub changes, the typed words are emptied; the effect also
        // runs on first composition, where a present wallet clears a field that is already empty.
        if (wallet != null) restoring = ""
    }

    // Both dialog flags are saved, so an open confirmation survives recreation; the helpers
    // further down take the MutableState itself so that they can close the dialog.
    val removeDialog = rememberSaveable { mutableStateOf(false) }
    var removeDialogOpen by removeDialog

    val forgetDialog = rememberSaveable { mutableStateOf(false) }
    var forgetDialogOpen by forgetDialog

    // Price and currency fields are re-seeded from the stored values whenever those change, for
    // example once savePrice has stored new text.
    val priceText = rememberSaveable(wallet?.price) { mutableStateOf(wallet?.price ?: "") }
    val currencyText = rememberSaveable(wallet?.currency) { mutableStateOf(wallet?.currency ?: "") }
    var price by priceText
    var currency by currencyText

    // Notification permission is asked for only from this tab.
    val notifyOn = remember { mutableStateOf(Notifier.enabled(context)) }
    // The enabled flag is read from Notifier.enabled only on first composition and afterwards
    // changes only through the checkbox and the permission result; the denied flag starts false.
    val notifyRefused = remember { mutableStateOf(false) }
    var notifyEnabled by notifyOn
    var notifyDenied by notifyRefused
    val askNotify =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) Notifier.enable(context, true)
            // Whatever the result, the checkbox follows it, and a refusal also shows the denied
            // note.
            notifyEnabled = granted
            notifyDenied = !granted
        }

    Page {
        NoticeCard(model, state)
        if (wallet == null) {
            NoWallet(model, state, owner)

            // Restore is offered only when no words are stored; with stored words NoWallet already
            // offers rebuild or discard.
            if (!state.wordsWithoutWallet) {
                Block(stringResource(R.string.restore_title)) {
                    Text(
                        stringResource(R.string.restore_text),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = restoring,
                        onValueChange = { onMoreTabTextChanged(model, restoringText, it) },
                        minLines = 3,
                        keyboardOptions = secretKeyboard,
                        label = { Text(stringResource(R.string.words_label)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("restore-words"),
                    )

                    ProblemCard(state.walletProblem, "wallet-problem")

                    // Restore needs non-blank words and no wallet work in progress;
                    // restoreMoreTabWallet passes the text exactly as typed.
                    Button(
                        onClick = { restoreMoreTabWallet(model, owner, restoringText) },
                        enabled = restoring
                            .isNotBlank() && !state.walletBusy,
                        modifier = Modifier.testTag("restore-go"),
                    ) {
                        Text(stringResource(R.string.restore_go))
                    }
                }
            }
        } else {
            Block(stringResource(R.string.wallet_title)) {
                Text(
                    stringResource(R.string.wallet_export_text),
                    style = MaterialTheme.typography.bodySmall,
                )

                // Only the watch-only descriptor is shown and copied.
                val descriptor = remember(wallet.xpub) { wallet.watchKey().descriptor(0) }
                // The descriptor is derived once per xpub and is both shown and copied from this
                // one value.
                Mono(descriptor)

                OutlinedButton(onClick = {
                    copyToClipboard(context, "descriptor", descriptor)
                }) {
                    Text(stringResource(R.string.copy))
                }

                // Toggling goes straight to saveLock with the owner; the box shows
                // wallet.lockOnOpen, so it reflects the change only once the state reports the
                // stored value.
                Tick(
                    checked = wallet.lockOnOpen,
                    onCheckedChange = { model.saveLock(it, owner) },
                    label = stringResource(R.string.lock_setting),
                    tag = "lock-setting",
                )

                // Range and renumber controls appear only after the search has gone past 1;
                // without a snapshot lookedTo counts as 0 and they stay hidden.
                val lookedTo = state.snapshot?.lookedTo ?: 0
                if (lookedTo > 1) {
                    Text(
                        stringResource(
                            pick(
                                R.string.further_more_text,
                                R.string.further_more_text_server,
                            ),
                            lookedTo.toString(),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("looked-to"),
                    )

                    // Like LookFurther, the button is offered only while lookedTo is below
                    // WalletInfo.MAX_LOOK.
                    if (lookedTo < WalletInfo.MAX_LOOK) {
                        OutlinedButton(
                            onClick = model::lookFurther,
                            modifier = Modifier.testTag("look-further-more"),
                        ) { Text(stringResource(R.string.further_more_go)) }
                    }

                    Text(
                        stringResource(
                            pick(
                                R.string.renumber_text,
                                R.string.renumber_text_server,
                            ),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(
                        onClick = model::renumber,
                        modifier = Modifier.testTag("renumber"),
                    ) { Text(stringResource(R.string.renumber_go)) }
                }

                // Remove only opens the confirmation; the wallet is removed from the dialog's
                // confirm button.
                OutlinedButton(
                    onClick = { removeDialogOpen = true },
                    modifier = Modifier.testTag("wallet-remove"),
                ) { Text(stringResource(R.string.wallet_remove)) }
            }

            BackupBlock(model, state)

            Block(stringResource(R.string.price_title)) {
                Text(
                    stringResource(R.string.price_text),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    singleLine = true,
                    // Decimal keypad for the price.
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    label = { Text(stringResource(R.string.price_label)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("price"),
                )
                OutlinedTextField(
                    value = currency,
                    onValueChange = { currency = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.price_currency)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("currency"),
                )
                // Only a wallet problem of kind BAD_PRICE appears under the price fields; other
                // kinds are not shown here.
                ProblemCard(
                    state.walletProblem.takeIf { it?.kind == Problem.Kind.BAD_PRICE },
                    "price-problem",
                )
                // Save sends the current texts of both fields as typed.
                OutlinedButton(
                    onClick = { saveMoreTabPrice(model, priceText, currencyText) },
                    modifier = Modifier.testTag("save-price"),
                ) { Text(stringResource(R.string.save)) }
            }
        }

        Block(stringResource(R.string.tab_mining)) {
            Text(
                stringResource(R.string.mining_more_text),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { go(Section.MINING) },
                modifier = Modifier.testTag("tab-MINING"),
            ) { Text(stringResource(R.string.tab_mining)) }
        }

        Block(stringResource(R.string.notify_title)) {
            // The section receives both state holders and the launcher, so it can either request
            // the permission or change the setting directly.
            moreTabNotifySection(askNotify, context, notifyOn, notifyRefused)
            if (notifyEnabled) {
                Text(
                    stringResource(R.string.notify_on),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The paper block appears whether or not a wallet exists; with one, swept coins go to its
        // receive address.
        PaperBlock(model, state)

        // The host row appears only when there is a setup; Forget only opens the confirmation
        // dialog.
        Block(stringResource(pick(R.string.node_title, R.string.server_title))) {
            state.setup?.let { Field(stringResource(R.string.node_address), it.host) }

            OutlinedButton(
                onClick = { forgetDialogOpen = true },
                modifier = Modifier.testTag("forget"),
            ) { Text(stringResource(R.string.forget)) }
        }

        SelfTestCard(model, state)

        Block(stringResource(R.string.about_title)) {
            Text(
                stringResource(R.string.about_text, appVersion(context)),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("about"),
            )
            Text(
                stringResource(R.string.about_libraries),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (removeDialogOpen) {
        AlertDialog(
            onDismissRequest = { removeDialogOpen = false },
            title = { Text(stringResource(R.string.wallet_remove_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.wallet_remove_text))

                    // Pending and dropped payments count together; any at all, for example one
                    // pending and none dropped, adds the red line to the remove text.
                    val open = state.pending.size + state.dropped.size
                    if (open > 0) {
                        Text(
                            stringResource(R.string.wallet_remove_open),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("wallet-remove-open"),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("wallet-remove-yes"),
                    onClick = { removeMoreTabWallet(model, owner, removeDialog) },
                ) { Text(stringResource(R.string.wallet_remove_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { removeDialogOpen = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    if (forgetDialogOpen) {
        AlertDialog(
            onDismissRequest = { forgetDialogOpen = false },
            title = { Text(stringResource(R.string.forget_title)) },
            text = { Text(stringResource(pick(R.string.forget_text, R.string.forget_text_server))) },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("forget-yes"),
                    onClick = { forgetMoreTabSetup(model, owner, forgetDialog) },
                ) { Text(stringResource(R.string.forget_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { forgetDialogOpen = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

// The helpers that read and write the More tab's state, the notification settings block, and the
// paper wallet block with its state holders; paperBlockContent below draws it.

private fun moreTabText(state: MutableState<String>): String {
    return state.value
}

private fun setMoreTabText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun moreTabDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabDialogOpen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun setMoreTabConfirmOpen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun moreTabConfirmOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun moreTabPrice(state: MutableState<String>): String {
    return state.value
}

private fun moreTabCurrency(state: MutableState<String>): String {
    return state.value
}

private fun moreTabNotifyOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabNotifyOn(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun moreTabNotifyDenied(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabNotifyDenied(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Each edit stores the text and tells the model whether the field is now blank.
 */
private fun onMoreTabTextChanged(
    model: WalletModel,
    state: MutableState<String>,
    text: String
) {
    setMoreTabText(state, text)
    model.restoreEdited(text.isBlank())
}

private fun restoreMoreTabWallet(
    model: WalletModel,
    owner: Owner,
    state: MutableState<String>
) {
    // The words are passed unchanged, without trimming.
    model.restoreWallet(moreTabText(state), owner)
}

private fun saveMoreTabPrice(
    model: WalletModel,
    priceState: MutableState<String>,
    currencyState: MutableState<String>
) {
    model.savePrice(moreTabPrice(priceState), moreTabCurrency(currencyState))
}

/**
 * Notification settings row. When the box is turned on from API 33 (TIRAMISU) on, only the
 * permission request starts here; the box and the denied note then change in MoreTab's launcher
 * callback, not in this function.
 */
@Composable
private fun moreTabNotifySection(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notifyOnState: MutableState<Boolean>,
    notifyDeniedState: MutableState<Boolean>
) {
    Text(
        stringResource(pick(R.string.notify_text, R.string.notify_text_server)),
        style = MaterialTheme.typography.bodySmall
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = moreTabNotifyOn(notifyOnState),
            onCheckedChange = { on ->
                // From Android 13 on, turning notifications on first asks for the runtime permission
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Turning off, or turning on below API 33, changes the setting at once and
                    // clears any earlier denied note.
                    Notifier.enable(context, on)
                    setMoreTabNotifyOn(notifyOnState, on)
                    setMoreTabNotifyDenied(notifyDeniedState, false)
                }
            },
            modifier = Modifier.testTag("notify")
        )
        Text(stringResource(R.string.notify_setting))
    }
    // The denied note stays until a later change clears it, either a direct toggle or a granted
    // request.
    if (moreTabNotifyDenied(notifyDeniedState)) {
        Text(
            stringResource(R.string.notify_denied),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("notify-denied")
        )
    }
}

private fun removeMoreTabWallet(
    model: WalletModel,
    owner: Owner,
    state: MutableState<Boolean>
) {
    // The dialog flag is cleared before removeWallet runs, so the dialog is closed even if that
    // call throws.
    setMoreTabDialogOpen(state, false)
    model.removeWallet(owner)
}

private fun forgetMoreTabSetup(
    model: WalletModel,
    owner: Owner,
    state: MutableState<Boolean>
) {
    // As with removal, the dialog closes before forgetSetup runs.
    setMoreTabConfirmOpen(state, false)
    model.forgetSetup(owner)
}

// Leaving the tab forgets a looked-up paper wallet, words and all.
private fun forgetPaperWallet(model: WalletModel) = model.clearPaperWallet()

/**
 * Holds the paper-wallet inputs and passes them to paperBlockContent. The typed words use remember
 * keyed on typedEpoch, while destination, keep, rest and fee rate are saveable; the payout address
 * is the wallet's current receive address, or null without a wallet.
 */
@Composable
private fun PaperBlock(
    model: WalletModel,
    state: WalletState
) {
    val wallet = state.wallet
    // Cleared whenever the typed epoch changes
    val typed = remember(state.typedEpoch) { mutableStateOf("") }
    val keep = rememberSaveable { mutableStateOf("") }
    val rest = rememberSaveable { mutableStateOf("") }
    val to = rememberSaveable { mutableStateOf("") }
    // The fee rate starts at 2, the same as the send form.
    val fee = rememberSaveable { mutableStateOf(2L) }
    // Derived from the same xpub and receiveIndex as ReceiveTab, so the paper coins go to the
    // address shown there.
    val address = remember(wallet?.xpub, wallet?.receiveIndex) {
        wallet?.let { it.watchKey().address(0, it.receiveIndex) }
    }
    paperBlockContent(state, typed, model, address, to, keep, rest, fee)
}

private fun paperBlockFirstText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockSecondText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockThirdText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockFourthText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockAmount(state: MutableState<Long>): Long {
    return state.value
}

private fun setPaperBlockAmount(
    state: MutableState<Long>,
    value: Long
) {
    state.value = value
}

// The backup block and small state setters used by the tab screens.

private fun backupWords(state: MutableState<String>): String = state.value

private fun setBackupWords(state: MutableState<String>, value: String) { state.value = value }

/**
 * Checks the words the user typed against the wallet's backup.
 * The typed words are cleared once they match.
 */
@Composable
private fun BackupBlock(model: WalletModel, state: WalletState) {
    // Keyed on typedEpoch like the other word fields, so a new epoch empties it, and plain
    // remember keeps it out of saved instance state.
    val typed = remember(state.typedEpoch) { mutableStateOf("") }
    // A match clears the typed words, while a mismatch keeps them for correction; the effect runs
    // again only when backupSame changes.
    LaunchedEffect(state.backupSame) { if (state.backupSame == true) setBackupWords(typed, "") }

    Block(stringResource(R.string.backup_title)) {
        Text(stringResource(R.string.backup_text), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            backupWords(typed),
            { onBackupWordsChange(model, typed, it) },
            label = { Text(stringResource(R.string.words_label)) },
            modifier = Modifier.fillMaxWidth().testTag("backup-words"),
            keyboardOptions = secretKeyboard,
            minLines = 3,
        )
        ProblemCard(state.backupProblem, "backup-problem")
        // null means no check result yet, and nothing is drawn.
        when (state.backupSame) {
            true -> Lit(stringResource(R.string.backup_same), "backup-result")
            false ->
                Text(
                    stringResource(R.string.backup_other),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("backup-result"),
                )
            null -> {}
        }
        // The check needs non-blank words and no check in progress; the words are passed as typed.
        OutlinedButton(
            { model.checkBackup(backupWords(typed)) },
            enabled = backupWords(typed).isNotBlank() && !state.backupBusy,
            modifier = Modifier.testTag("backup-go"),
        ) {
            Text(stringResource(R.string.backup_go))
        }
    }
}

private fun setNoWalletInt(state: MutableIntState, value: Int) { state.intValue = value }

private fun setOverviewText(state: MutableState<String>, value: String) { state.value = value }

private fun setSendAmount(state: MutableState<String>, value: String) { state.value = value }

private fun setSendNote(state: MutableState<String>, value: String) { state.value = value }

private fun setSendFee(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setMiningText(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreFirst(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreSecond(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreThird(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperText(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperWords(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperNote(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperCode(state: MutableState<String>, value: String) { state.value = value }

/**
 * Every edit also tells the model whether the field is now blank.
 */
private fun onBackupWordsChange(model: WalletModel, state: MutableState<String>, words: String) {
    setBackupWords(state, words)
    model.backupEdited(words.isBlank())
}

// The content of the overview tab: banners, wallet and node figures, and pending or dropped
// transactions.
@Composable
internal fun OverviewContent(
    model: WalletModel,
    state: WalletState,
    snapshot: Snapshot?,
    onSection: (Section) -> Unit,
    owner: Owner,
    confirmForget: MutableState<String?>,
    setup: Setup,
) {
    // The order below is the screen order: banner, notice, problem, busy bar, snapshot totals,
    // pending payments, dropped payments, wallet figures or NoWallet, watched address, recent
    // movements and node.
    Banner()
    NoticeCard(model, state)
    ProblemCard(state.problem)
    if (state.busy) Busy(pick(R.string.asking_node, R.string.asking_server))
    // The warning appears when the node reports syncing or its blocks lag its headers: 990 blocks
    // with 1_000 headers warns even with syncing false.
    snapshot?.let { data ->
        if (data.info.syncing || data.info.blocks < data.info.headers) Warning(
            stringResource(R.string.node_syncing, data.info.blocks, data.info.headers),
        )
        Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.total), style = MaterialTheme.typography.labelLarge, color = Sky.quiet)
            // The total comes from the snapshot's totalSat; the value line under it appears only
            // when Format.value returns non-null for the stored price and currency.
            BigAmount(Format.coins(data.totalSat), "total")
            // Estimated worth of the balance in the wallet's currency, shown when a value can be given.
            Format.value(data.totalSat, state.wallet?.price ?: "", state.wallet?.currency ?: "")?.let { value ->
                Text(
                    stringResource(R.string.value_about, value), style = MaterialTheme.typography.bodyMedium,
                    color = Sky.quiet, modifier = Modifier.testTag("value"),
                )
            }
        }
        // Buttons to the receive and send sections, shown only with a wallet.
        if (state.wallet != null) ReceiveAndSend({ onSection(Section.RECEIVE) }, { onSection(Section.SEND) })
    }
    // Once the dropped list reaches MAX_DROPPED, unsure pending payments show the no-room text
    // instead of the usual unsure text.
    val atCap = state.dropped.size >= WalletInfo.MAX_DROPPED
    val now = System.currentTimeMillis()
    for (tx in state.pending) Block(stringResource(if (tx.unsure) pick(R.string.pending_unsure_title, R.string.pending_unsure_title_server) else R.string.pending_title)) {
        // The amount includes the fee and is shown as negative: 50_000 sent with a 1_000 fee reads
        // as a minus sign before the coins for 51_000.
        Field(stringResource(R.string.send_amount), "-" + Format.coins(tx.sentSat + tx.feeSat), "pending-amount")
        Mono(tx.txid)
        // Text precedence: unsure at the cap first, then unsure, then the ordinary pending text.
        Text(
            if (tx.unsure && atCap) stringResource(R.string.pending_no_room, WalletInfo.MAX_DROPPED)
            else if (tx.unsure) stringResource(pick(
                R.string.pending_unsure_text,
                R.string.pending_unsure_text_server,
            ))
            else stringResource(pick(R.string.pending_text, R.string.pending_text_server)),
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("pending-text"),
        )
        // Warning for a payment that has been waiting long.
        if (tx.waitsLong(now)) Text(
            stringResource(R.string.pending_long_text), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("pending-long"),
        )
    }
    // The coins the wallet holds, by outpoint; null without a snapshot.
    val unspent = remember(snapshot) { snapshot?.coins?.map { "${it.txid}:${it.vout}" }?.toSet() }
    // The txids the wallet lists as unanswered, empty without a wallet.
    val gone = remember(state.wallet) {
        // This set is rebuilt only when the wallet object changes, and unspent above only when the
        // snapshot changes; together they decide the red note under dropped payments.
        state.wallet?.unanswered?.map { it.txid }?.toSet().orEmpty()
    }
    for (tx in state.dropped) Block(stringResource(R.string.dropped_title)) {
        Field(stringResource(R.string.send_amount), "-" + Format.coins(tx.sentSat + tx.feeSat), "dropped-amount")
        Mono(tx.txid)
        // A dropped payment gets the note only with a snapshot, when its txid is unanswered and
        // none of its inputs matches a held coin's txid:vout string; a single input still held
        // suppresses it.
        Text(
            stringResource(pick(R.string.dropped_text, R.string.dropped_text_server)),
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("dropped-text"),
        )
        // Flags a listed payment none of whose inputs is still among the wallet's coins.
        if (unspent != null && tx.txid in gone && tx.inputs.none { it in unspent }) Text(
            stringResource(pick(R.string.dropped_no_coin, R.string.dropped_no_coin_server)),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("dropped-no-coin"),
        )
        // Forget only records the txid; OverviewTab shows the dialog and makes the call.
        TextButton(
            onClick = remember(confirmForget, tx) { { confirmForget.value = tx.txid } },
            modifier = Modifier.testTag("dropped-forget"),
        ) { Text(stringResource(R.string.forget)) }
    }
    if (state.wallet == null) {
        NoWallet(model, state, owner)
    } else {
        // A null snapshot counts as not wanting a further search.
        if (snapshot?.wantsFurther == true) LookFurther(model, snapshot)
        snapshot?.let { data ->
            Block(stringResource(R.string.wallet_title)) {
                // Coins set aside count as waiting rather than spendable.
                val aside = state.asideSat
                // Coins set aside move from spendable to waiting: spendable 100_000 with 30_000
                // aside shows 70_000 spendable and 30_000 waiting, so the two lines still add up
                // to the same amount.
                Field(
                    stringResource(R.string.spendable), Format.coins(data.spendableSat - aside),
                    "wallet-spendable",
                )
                // The waiting row is shown only when waiting plus aside is positive.
                if (data.waitingSat + aside > 0) Field(
                    stringResource(R.string.in_waiting), Format.coins(data.waitingSat + aside),
                    "wallet-waiting",
                )
                if (data.immatureSat > 0) Field(
                    stringResource(R.string.immature), Format.coins(data.immatureSat),
                )
                if (data.arrivingSat > 0) Field(
                    stringResource(R.string.arriving_label), Format.coins(data.arrivingSat),
                    "wallet-arriving",
                )
            }
        }
    }
    // The watched block appears only when the snapshot carries watched data.
    snapshot?.watched?.let { watched ->
        Block(stringResource(R.string.address_title)) {
            Field(stringResource(R.string.total), Format.coins(watched.totalSat), "watched-total")
            Field(stringResource(R.string.spendable), Format.coins(watched.spendableSat))
            // The maturing amount, with the blocks left until the first of it matures
            // (100 blocks after the lowest height).
            if (watched.immature.isNotEmpty()) {
                Field(stringResource(R.string.immature), Format.coins(watched.immatureSat))
                // Counted against watched.tip, the watched part's own tip: the lowest immature at
                // 500 with that tip at 560 leaves 500 + MATURITY - 560 blocks.
                val first = watched.immature.minOf { it.height } + Balance.MATURITY
                val blocks = first - watched.tip
                Text(
                    stringResource(R.string.immature_note, watched.immature.size) + " " +
                        pluralStringResource(R.plurals.next_matures, blocks, blocks),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Every address of the setup is listed, one per line.
            for (address in setup.addresses) Mono(address)
        }
    }
    snapshot?.let { data ->
        Recent(data)
        Block(stringResource(pick(R.string.node_title, R.string.server_title))) {
            // The node block opens with the tip height that the node answered with.
            Lit(stringResource(pick(R.string.node_answers, R.string.server_answers), data.tip), "node-answers")
            Field(stringResource(R.string.node_address), setup.host)
            Field(stringResource(R.string.node_network), data.info.chain)
            Field(stringResource(R.string.node_height), data.tip.toString(), "height")
            // When the snapshot was taken, shown beside the height.
            Field(stringResource(R.string.node_updated), Format.clock(data.atMillis))
        }
    }
}

// The send form: the address (typed, pasted or scanned), the amount or the send-everything
// switch, the fee, and the button that asks the model to prepare the payment.
@Composable
private fun sendTabContent(
    state: WalletState,
    sendToState: MutableState<String>,
    chain: Chain?,
    scanningState: MutableState<Boolean>,
    amountState: MutableState<String>,
    sendAllState: MutableState<Boolean>,
    feeState: MutableState<Long>,
    model: WalletModel,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    scanErrorState: MutableState<Int?>,
) {
    // These delegates read and write the caller's state objects directly, so each change here
    // updates the state that SendTab owns and saves.
    var sendTo by sendToState
    var scanning by scanningState
    var amount by amountState
    var sendAll by sendAllState
    var fee by feeState
    var scanError by scanErrorState

    // Spendable subtracts asideSat, the same way the overview does.
    state.snapshot?.let {
        Field(
            stringResource(R.string.spendable),
            Format.coins(it.spendableSat - state.asideSat),
        )
    }

    // The address is trimmed on every edit, so leading and trailing spaces never reach prepare;
    // inner spaces stay.
    OutlinedTextField(
        value = sendTo,
        onValueChange = { sendTo = it.trim() },
        label = { Text(stringResource(R.string.send_to)) },
        modifier = Modifier.fillMaxWidth().testTag("send-to"),
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With a chain known, Scan.address is tried first; if it yields null, or there is no
        // chain, the trimmed clipboard text is used, and a null clipboard leaves the field
        // unchanged.
        TextButton(onClick = {
            readClipboard(context)?.let { clip -> chain?.let { Scan.address(clip, it) } ?: clip.trim() }
                ?.let { sendTo = it }
        }) { Text(stringResource(R.string.send_paste)) }
        // Scan clears any old error, then asks for the camera permission; the scanner opens from
        // SendTab's launcher callback once the permission is granted.
        TextButton(
            onClick = {
                scanError = null
                permission.launch(Manifest.permission.CAMERA)
            },
            modifier = Modifier.testTag("scan"),
        ) { Text(stringResource(R.string.scan_button)) }
    }
    // Only a scan that reads as an address for the current chain is accepted; anything else
    // leaves an error under the field and keeps the scanner open.
    if (scanning) {
        // Without a chain, no scan is accepted.
        QrScanner(onText = { raw ->
            val hit = chain?.let { Scan.address(raw, it) }
            if (hit != null) {
                sendTo = hit
                scanning = false
                scanError = null
            } else scanError = R.string.scan_not_address
        })
        TextButton(onClick = { scanning = false }) { Text(stringResource(R.string.cancel)) }
    }
    // One slot holds both the not-an-address error and the denied-permission note set by SendTab.
    scanError?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

    // The field is disabled while send everything is ticked, but its text is kept and still passed
    // to prepare along with sendAll.
    OutlinedTextField(
        value = amount,
        onValueChange = { amount = it },
        label = { Text(stringResource(R.string.send_amount)) },
        modifier = Modifier.fillMaxWidth().testTag("send-amount"),
        enabled = !sendAll,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    Tick(sendAll, { sendAll = it }, stringResource(R.string.send_everything), "send-all")

    FeeChips(fee, { fee = it })

    ProblemCard(state.sendProblem, "send-problem")

    if (state.sending) Busy(pick(R.string.asking_node, R.string.asking_server))

    // The check needs only a non-empty address and no send running; the amount text is not checked
    // here.
    val idle = !state.sending && sendTo.isNotEmpty()
    Button(
        onClick = { model.prepare(sendTo, amount, sendAll, fee) },
        enabled = idle,
        modifier = Modifier.fillMaxWidth().testTag("send-check"),
    ) { Text(stringResource(R.string.send_check)) }
}

// The titled card the paper block is drawn in, with a hint under its title.
@Composable
private fun WalletCard(title: String, hint: String, content: @Composable () -> Unit) = Block(title) {
    Text(hint, style = MaterialTheme.typography.bodySmall, color = Sky.quiet)
    content()
}

/**
 * Two stages. Until the state carries a paper wallet, there is a words field and a Look button.
 * After that the card shows its address and amounts, the destination, the amount to keep, where
 * the rest goes and the fee, then either the check button or the confirmation of state.paperDraft.
 * A broadcast txid, when present, shows above both stages.
 */
@Composable
private fun paperBlockContent(
    state: WalletState,
    words: MutableState<String>,
    model: WalletModel,
    payout: String?,
    to: MutableState<String>,
    keep: MutableState<String>,
    rest: MutableState<String>,
    fee: MutableState<Long>,
) {
    WalletCard(
        stringResource(R.string.paper_title),
        stringResource(pick(R.string.paper_hint, R.string.paper_hint_server))
    ) {
        Text(
            stringResource(pick(R.string.paper_text, R.string.paper_text_server)),
            style = MaterialTheme.typography.bodySmall
        )

        state.paperTxid?.let { txid ->
            Text(stringResource(pick(R.string.sent_text, R.string.sent_text_server)))
            Mono(txid, "paper-txid")
            // Check again appears only when there is no open paper wallet and no request running.
            if (state.paper == null && !state.paperBusy) {
                TextButton(model::refreshPaper) {
                    Text(stringResource(pick(R.string.paper_check_again, R.string.paper_check_again_server)))
                }
            }
        }

        val paper = state.paper
        if (paper == null) {
            // Each edit of any paper field clears the model's paper feedback, so old problems and
            // results go away while the user types.
            OutlinedTextField(
                value = words.value,
                onValueChange = { words.value = it; model.clearPaperFeedback() },
                label = { Text(stringResource(R.string.words_label)) },
                modifier = Modifier.fillMaxWidth().testTag("paper-words"),
                keyboardOptions = secretKeyboard,
                minLines = 3,
            )
            ProblemCard(state.paperProblem, "paper-problem")
            if (state.paperBusy) Busy(pick(R.string.asking_node, R.string.asking_server))
            Button(
                onClick = { model.openPaper(words.value) },
                enabled = words.value.isNotBlank() && !state.paperBusy,
                modifier = Modifier.testTag("paper-look"),
            ) { Text(stringResource(R.string.paper_look)) }
            // Returning here ends the card content, so no paper figures draw without a paper
            // wallet; the card's title and hint stay.
            return@WalletCard
        }

        Mono(paper.address)
        Field(stringResource(R.string.spendable), Format.coins(paper.spendableSat), "paper-spendable")
        // The immature row appears only when some coins are still immature.
        if (paper.immatureSat > 0) {
            Field(stringResource(R.string.immature), Format.coins(paper.immatureSat))
        }

        // Without a payout address the typed address is where the coins go.
        val target = payout ?: to.value
        // With an own wallet the coins go to its receive address and no destination field is
        // shown; only without one is the typed destination used.
        if (payout != null) {
            Text(stringResource(R.string.paper_to_wallet), style = MaterialTheme.typography.labelMedium)
            Mono(payout)
        } else {
            OutlinedTextField(
                value = to.value,
                onValueChange = { to.value = it; model.clearPaperFeedback() },
                label = { Text(stringResource(R.string.send_to)) },
                modifier = Modifier.fillMaxWidth().testTag("paper-to"),
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }

        OutlinedTextField(
            value = keep.value,
            onValueChange = { keep.value = it; model.clearPaperFeedback() },
            label = { Text(stringResource(R.string.paper_keep)) },
            modifier = Modifier.fillMaxWidth().testTag("paper-keep"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedTextField(
            value = rest.value,
            onValueChange = { rest.value = it; model.clearPaperFeedback() },
            label = { Text(stringResource(R.string.paper_rest_to)) },
            modifier = Modifier.fillMaxWidth().testTag("paper-rest"),
            textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )

        // Changing the fee also clears paper feedback, like the text fields.
        FeeChips(fee.value) { fee.value = it; model.clearPaperFeedback() }

        ProblemCard(state.paperProblem, "paper-problem")

        val draft = state.paperDraft
        if (draft == null) {
            // Check sends target, keep and rest as raw text, along with the fee rate.
            Button(
                onClick = { model.sendPaperWallet(target, keep.value, rest.value, fee.value) },
                enabled = !state.paperBusy,
                modifier = Modifier.fillMaxWidth().testTag("paper-check"),
            ) { Text(stringResource(R.string.send_check)) }
        } else {
            // Confirm before anything goes out.
            val plan = draft.plan
            Text(stringResource(R.string.send_confirm_title), style = MaterialTheme.typography.titleSmall)
            // The first payment is shown as the amount sent, and change is hidden.
            PlanFields(plan, draft.to, plan.payments[0].amountSat, false)
            // A second payment is listed only when the draft also names a rest address.
            if (plan.payments.size > 1 && draft.restTo != null) {
                Text(stringResource(R.string.paper_rest_to), style = MaterialTheme.typography.labelMedium)
                Mono(draft.restTo, "paper-rest-shown")
                Field(stringResource(R.string.send_amount), Format.coins(plan.payments[1].amountSat))
            }
            // Specific warnings cover coins left behind and immature coins with the blocks until
            // they ripen; the general warning is added only when neither applies, so the list is
            // never empty.
            val warnings = buildList {
                if (plan.leftBehind > 0)
                    add(stringResource(R.string.paper_warning_part, plan.inputs.size.toString(), plan.leftBehind))
                if (paper.immatureSat > 0)
                    add(stringResource(R.string.paper_warning_rest, Format.coins(paper.immatureSat), paper.blocksUntilRipe))
                if (isEmpty()) add(stringResource(R.string.paper_warning))
            }
            for (w in warnings) Text(w, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("paper-warning"))
            Text(stringResource(R.string.send_confirm_text), style = MaterialTheme.typography.bodySmall)
            if (state.paperBusy) Busy(R.string.sending)
            // Confirm, like Look and Check, is disabled while paperBusy.
            Button(
                onClick = model::confirmPaperWallet,
                enabled = !state.paperBusy,
                modifier = Modifier.fillMaxWidth().testTag("paper-go"),
            ) {
                Text(stringResource(R.string.paper_go))
            }
        }
        // Done clears the paper wallet at any stage, except while a request is running.
        TextButton(model::clearPaperWallet, enabled = !state.paperBusy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(pick(R.string.paper_done, R.string.paper_done_server)))
        }
    }
}
