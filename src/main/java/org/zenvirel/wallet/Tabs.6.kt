package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ReceiveTab(model: WalletModel, state: WalletState, owner: Owner) {
    val info = state.wallet
    val context = LocalContext.current
    Page {
        NoticeCard(model, state)
        // Without a wallet there is nothing to derive an address from, so the notice card is still
        // shown but the receive block is skipped by returning from the Page lambda.
        if (info == null) {
            NoWallet(model, state, owner)
            return@Page
        }
        // Derive the receive address again only when the wallet or its index changes.
        val address = remember(info.xpub, info.receiveIndex) {
            info.watchKey().address(0, info.receiveIndex)
        }
        Block(title = stringResource(R.string.receive_title)) {
            QrCode(address, Modifier.fillMaxWidth().padding(horizontal = 24.dp))
            Mono(address, tag = "receive-address")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { copyToClipboard(context, "NORTH address", address) }) {
                    Text(stringResource(R.string.receive_copy))
                }
                OutlinedButton(
                    onClick = model::nextAddress,
                    modifier = Modifier.testTag("next-address"),
                ) { Text(stringResource(R.string.receive_next)) }
            }
            // The index is zero-based but shown one-based, so index 0 reads as 1.
            Text(
                stringResource(R.string.receive_note, info.receiveIndex + 1),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun FeeChips(rate: Long, choose: (Long) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.send_fee_rate))
        // A chip is selected only when the current rate equals that entry exactly. If the rate is
        // not one of FEE_RATES, no chip appears selected.
        WalletModel.FEE_RATES.forEach { r ->
            FilterChip(
                selected = r == rate,
                onClick = { choose(r) },
                label = { Text(r.toString()) },
            )
        }
    }
}
