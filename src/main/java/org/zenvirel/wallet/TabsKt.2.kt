package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// The content of the overview tab: banners, wallet and node figures, and pending or dropped
// transactions.
@Composable
internal fun OverviewTab(
    model: WalletModel,
    state: WalletState,
    snapshot: Snapshot?,
    onSection: (Section) -> Unit,
    owner: Owner,
    forgotten: MutableState<String>,
    setup: Setup,
) {
    Banner()
    NoticeCard(model, state)
    ProblemCard(state.problem)
    // The busy text names either the node or the server, whichever one pick selects.
    if (state.busy) Busy(pick(R.string.asking_node, R.string.asking_server))
    // A node whose blocks trail its headers counts as syncing, even when it does not report
    // syncing.
    snapshot?.let { data ->
        if (data.info.syncing || data.info.blocks < data.info.headers) Warning(
            stringResource(R.string.node_syncing, data.info.blocks, data.info.headers),
        )
        Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.total), style = MaterialTheme.typography.labelLarge, color = Sky.quiet)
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
    // Once 50 or more dropped payments are kept, an unsure pending payment shows the no-room note
    // instead of its usual text; the same 50 goes into that message.
    val atCap = state.dropped.size >= 50
    // The clock is read once, so every pending payment is judged against the same instant in this
    // pass.
    val now = System.currentTimeMillis()
    for (tx in state.pending) Block(stringResource(if (tx.unsure) pick(R.string.pending_unsure_title, R.string.pending_unsure_title_server) else R.string.pending_title)) {
        // The amount is the sent value plus the fee, shown as an outflow. For example, 5000 sent
        // with a 200 fee shows as minus 5200.
        Field(stringResource(R.string.send_amount), "-" + Format.coins(tx.sentSat + tx.feeSat), "pending-amount")
        Mono(tx.txid)
        Text(
            if (tx.unsure && atCap) stringResource(R.string.pending_no_room, 50)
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
        // This is rebuilt only when the wallet object changes, not on every new snapshot.
        state.wallet?.unanswered?.map { it.txid }?.toSet().orEmpty()
    }
    for (tx in state.dropped) Block(stringResource(R.string.dropped_title)) {
        Field(stringResource(R.string.send_amount), "-" + Format.coins(tx.sentSat + tx.feeSat), "dropped-amount")
        Mono(tx.txid)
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
        // The remembered click handler is keyed on the holder and the payment. A click only
        // records the txid in the holder.
        TextButton(
            onClick = remember(forgotten, tx) { { forgotten.value = tx.txid } },
            modifier = Modifier.testTag("dropped-forget"),
        ) { Text(stringResource(R.string.forget)) }
    }
    if (state.wallet == null) {
        NoWallet(model, state, owner)
    } else {
        // The prompt to look further is shown only when the snapshot asks for it, and never
        // without a snapshot.
        if (snapshot?.wantsFurther == true) LookFurther(model, snapshot)
        snapshot?.let { data ->
            Block(stringResource(R.string.wallet_title)) {
                // Coins set aside count as waiting rather than spendable.
                val aside = state.asideSat
                // Coins set aside move from spendable to waiting, so the two fields still add up.
                // For example, 10000 spendable, 2000 waiting and 3000 aside show as 7000 spendable
                // and 5000 waiting.
                Field(
                    stringResource(R.string.spendable), Format.coins(data.spendableSat - aside),
                    "wallet-spendable",
                )
                // The waiting field appears whenever coins are set aside, even if the snapshot
                // itself reports nothing waiting.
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
    // The watched-address block is shown whether or not a wallet is loaded.
    snapshot?.watched?.let { watched ->
        Block(stringResource(R.string.address_title)) {
            Field(stringResource(R.string.total), Format.coins(watched.totalSat), "watched-total")
            Field(stringResource(R.string.spendable), Format.coins(watched.spendableSat))
            // The maturing amount, with the blocks left until the first of it matures
            // (100 blocks after the lowest height).
            if (watched.immature.isNotEmpty()) {
                Field(stringResource(R.string.immature), Format.coins(watched.immatureSat))
                val first = watched.immature.minOf { it.height } + 100
                // With the lowest immature height at 800 and the tip at 850, the first coins
                // mature at 900, which leaves 50 blocks.
                val blocks = first - watched.tip
                Text(
                    stringResource(R.string.immature_note, watched.immature.size) + " " +
                        pluralStringResource(R.plurals.next_matures, blocks, blocks),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for (address in setup.addresses) Mono(address)
        }
    }
    snapshot?.let { data ->
        Recent(data)
        Block(stringResource(pick(R.string.node_title, R.string.server_title))) {
            Lit(stringResource(pick(R.string.node_answers, R.string.server_answers), data.tip), "node-answers")
            Field(stringResource(R.string.node_address), setup.host)
            Field(stringResource(R.string.node_network), data.info.chain)
            Field(stringResource(R.string.node_height), data.tip.toString(), "height")
            // When the snapshot was taken, shown beside the height.
            Field(stringResource(R.string.node_updated), Format.clock(data.atMillis))
        }
    }
}
