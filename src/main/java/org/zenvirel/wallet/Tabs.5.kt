package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import north.node.Movement

/**
 * The input is cleared before the model call, so it is reset even if forgetDropped throws.
 */
private fun forgetDroppedAndReset(
    model: WalletModel,
    txid: String,
    owner: Owner,
    input: MutableState<String?>
) {
    input.value = null
    model.forgetDropped(txid, owner)
}

@Composable
private fun Recent(snapshot: Snapshot) {
    // The newest of your own when you have any, otherwise the newest watched.
    val recent = remember(snapshot) {
        // Ties on height fall back to txid, so equal-height moves keep a stable order across
        // recompositions; heights 12, 10, 12 with txids b, c, a show as 12/a, 12/b, 10/c.
        snapshot.moves.ifEmpty { snapshot.watchedMoves }
            .sortedWith(compareByDescending<Movement> { it.height }.thenBy { it.txid })
            .take(3)
    }
    // With no moves of either kind, not even the title is drawn.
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
            // The divider sits above every row, including the first, which separates it from the
            // title.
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
                    // The coinbase check comes first, so a coinbase with a negative net still
                    // reads as Reward.
                    Text(
                        text = when {
                            // A coinbase, your own or watched, is reward flow not a payment:
                            // title it Reward
                            move.coinbase -> stringResource(R.string.output_reward)
                            // A zero net counts as received here and is coloured like a gain
                            // below.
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
