package org.zenvirel.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun MiningTab(model: WalletModel, state: WalletState) {
    val snap = state.snapshot
    // Keyed on the saved hashrate, so a newly saved value replaces the field text. Unsaved edits
    // survive recreation.
    var hashrateInput by rememberSaveable(state.wallet?.hashrate) {
        mutableStateOf(state.wallet?.hashrate ?: "")
    }

    Page {
        NoticeCard(model, state)

        if (snap == null) {
            ProblemCard(state.problem)
            Text(stringResource(R.string.history_none))
            // Without a snapshot, only the notice, the problem and the empty-history text are
            // shown.
            return@Page
        }

        // Coinbase rewards among this wallet's and the watched movements.
        val mined = (snap.moves + snap.watchedMoves).filter { it.coinbase }
        // Move times are in seconds, and the window is the 24 hours before the snapshot time
        // rather than before the device clock.
        val dayCutoff = snap.atMillis / 1000 - 86_400
        val lastDay = mined.count { it.time >= dayCutoff }

        Block(stringResource(R.string.mining_found)) {
            Field(stringResource(R.string.mining_blocks), mined.size.toString(), tag = "mining-blocks")
            Field(stringResource(R.string.mining_coins), Format.coins(mined.sumOf { it.receivedSat }))
            Field(stringResource(R.string.mining_last_day), lastDay.toString())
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
                // The oldest immature coinbase matures first, 100 blocks after its height. For
                // example, height 950 at tip 1000 gives 50 blocks left.
                val nextIn = imminent.min() + 100 - snap.tip
                Text(
                    stringResource(R.string.immature_note, imminent.size) + " " +
                        pluralStringResource(R.plurals.next_matures, nextIn, nextIn),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Block(stringResource(R.string.mining_network)) {
            snap.hashps?.let { Field(stringResource(R.string.mining_hashrate), Format.hashrate(it)) }
            snap.secondsPerBlock?.let {
                Field(stringResource(R.string.mining_block_time), "${Format.decimal(it, 0)} s")
            }
            if (LocalOverServer.current && snap.hashps == null) {
                Text(
                    stringResource(R.string.mining_network_none_server),
                    modifier = Modifier.testTag("mining-no-network"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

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
                OutlinedButton(
                    onClick = { model.saveHashrate(hashrateInput) },
                    modifier = Modifier.testTag("save-hashrate"),
                ) { Text(stringResource(R.string.unwatch_save)) }
            }

            // Accepts a decimal comma. An unparseable, zero or negative value hides every estimate
            // below.
            val mine = state.wallet?.hashrate?.replace(',', '.')?.toDoubleOrNull()
            val networkHs = snap.hashps
            val tBlock = snap.secondsPerBlock
            if (mine != null && mine > 0 && networkHs != null && networkHs > 0 && tBlock != null && tBlock > 0) {
                // Share of the network's hashrate, capped at the whole network.
                val share = ((mine * 1000.0) / networkHs).coerceAtMost(1.0)
                // The network's blocks per day times the share. For example, share 0.1 with 600 s
                // blocks gives 144 × 0.1 = 14.4.
                val perDay = (86_400.0 * share) / tBlock
                Field(stringResource(R.string.mining_share), "${Format.decimal(share * 100, 1)} %", tag = "mining-share")
                Field(stringResource(R.string.mining_expected), Format.decimal(perDay, 1))

                // Expected coins per day, from the reward of the highest found block.
                val coinbase = mined.maxByOrNull { it.height }
                if (coinbase != null) {
                    Field(
                        stringResource(R.string.mining_expected_coins),
                        Format.coins((coinbase.receivedSat * perDay).toLong()),
                    )
                }

                // Blocks found in the last day as a percentage of the expected number.
                if (perDay > 0) {
                    // For example, 3 blocks found against 14.4 expected shows 21 %.
                    Field(stringResource(R.string.mining_luck), "${Format.decimal((lastDay / perDay) * 100, 0)} %")
                }

                Text(
                    stringResource(R.string.mining_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
