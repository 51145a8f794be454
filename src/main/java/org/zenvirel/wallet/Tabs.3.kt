package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Empty-wallet view: choose the recovery phrase length, then create a new wallet.
@Composable
private fun NoWalletContent(model: WalletModel, state: MutableIntState) {
    Text(stringResource(R.string.wallet_none_text))
    Text(stringResource(R.string.words_count_title), style = MaterialTheme.typography.labelMedium)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The two chips act as a single choice through one shared state. The chosen count is what
        // the create button passes to startNewWallet.
        FilterChip(selected = state.intValue == 24, onClick = { state.intValue = 24 },
            label = { Text("24") }, modifier = Modifier.testTag("words-24"))
        FilterChip(selected = state.intValue == 12, onClick = { state.intValue = 12 },
            label = { Text("12") }, modifier = Modifier.testTag("words-12"))
    }
    Text(stringResource(R.string.words_count_text), style = MaterialTheme.typography.bodySmall)
    Button(
        onClick = { model.startNewWallet(state.intValue) },
        modifier = Modifier.fillMaxWidth().testTag("wallet-new")
    ) { Text(stringResource(R.string.wallet_new_button)) }
    Text(stringResource(R.string.wallet_restore_hint),
        style = MaterialTheme.typography.bodySmall)
}

/**
 * Shows how far the wallet has looked, and offers a wider look while lookedTo is below 5000.
 */
@Composable
private fun LookFurther(model: WalletModel, snapshot: Snapshot) {
    Block(stringResource(R.string.further_title)) {
        Text(
            stringResource(pick(R.string.further_text, R.string.further_text_server), snapshot.lookedTo.toString()),
            modifier = Modifier.testTag("further-text")
        )
        // The button is offered only below 5000. Its label shows the next target, doubled and
        // capped at 5000: 1000 gives 2000, and 3000 gives 5000.
        if (snapshot.lookedTo < 5000) {
            Button(
                onClick = model::lookFurther,
                modifier = Modifier.fillMaxWidth().testTag("look-further")
            ) { Text(stringResource(R.string.further_go, minOf(5000, snapshot.lookedTo * 2).toString())) }
        }
    }
}
