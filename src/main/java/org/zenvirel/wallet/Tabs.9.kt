package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shows the wallet's movement history in a lazy list, or a placeholder when
 * there is no snapshot yet.
 */
@Composable
fun HistoryTab(state: WalletState) {
    val snapshot = state.snapshot
    if (snapshot == null) {
        Page {
            ProblemCard(state.problem)
            Text(stringResource(R.string.history_none))
        }
        return
    }

    // Own and watched movements together, newest first; equal heights ordered by transaction id.
    val lines = remember(snapshot) {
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
        // Shown as the first item so the partial-history notice sits above every entry.
        if (!snapshot.historyWhole) {
            item { ProblemCard(CardTone.INFO, stringResource(R.string.history_partial)) }
        }
        if (lines.isEmpty()) {
            item {
                Text(stringResource(R.string.history_empty))
            }
        }
        // Own and watched lists can hold the same txid, so the key prefix keeps LazyColumn keys
        // unique; duplicate keys would throw at runtime.
        items(
            count = lines.size,
            key = { i -> lines[i].let { (if (it.own) "w" else "a") + it.move.txid } },
        ) { i ->
            val line = lines[i]
            // Only heights strictly above the chain height count as running; a move at exactly the
            // chain height does not.
            val running = line.move.height > snapshot.chainHeight
            // Order matters: a running watched move falls through to the received wording.
            val card = when {
                running && line.own -> stringResource(R.string.history_kept)
                line.own -> stringResource(R.string.history_delivered)
                else -> stringResource(R.string.history_received)
            }
            val heading = (if (running) stringResource(R.string.history_running) + " · " else "") +
                card + " · " + stringResource(R.string.history_amount, fmt(line.move.amountKas))
            // Running is checked first, so pending moves get the INFO tone whether own or watched.
            val tone = when {
                running -> CardTone.INFO
                line.own -> CardTone.DANGER
                else -> CardTone.SUCCESS
            }
            Card(tone, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    MonoText(heading)
                    MonoText("→ " + line.move.receiverAddress)
                    MonoText(line.move.txid)
                    // Only the first component is used here.
                    val (due) = historyNotices(line, snapshot)
                    if (due != null) {
                        MonoText(due)
                    }
                }
            }
        }
    }
}
