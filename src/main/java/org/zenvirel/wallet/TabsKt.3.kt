package org.zenvirel.wallet

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import north.core.Chain

// The send form: the address (typed, pasted or scanned), the amount or the send-everything
// switch, the fee, and the button that asks the model to prepare the payment.
@Composable
private fun sendTabContent(
    wallet: WalletState,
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
    var sendTo by sendToState
    var scanning by scanningState
    var amount by amountState
    var sendAll by sendAllState
    var fee by feeState
    var scanError by scanErrorState

    // Shown only once a snapshot exists, and the amount already set aside is taken off: 100000
    // spendable with 30000 aside shows as 70000.
    wallet.snapshot?.let {
        Field(
            stringResource(R.string.spendable),
            Format.coins(it.spendableSat - wallet.asideSat),
        )
    }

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
        // Pasted text is parsed as an address when a chain is known, but text that does not parse
        // is still pasted, trimmed. So unlike a scan, a paste is never rejected. An empty
        // clipboard leaves the field unchanged.
        TextButton(onClick = {
            readClipboard(context)?.let { clip -> chain?.let { Scan.address(clip, it) } ?: clip.trim() }
                ?.let { sendTo = it }
        }) { Text(stringResource(R.string.paste)) }
        TextButton(
            onClick = {
                scanError = null
                permission.launch(Manifest.permission.CAMERA)
            },
            modifier = Modifier.testTag("scan"),
        ) { Text(stringResource(R.string.scan)) }
    }
    // Only a scan that reads as an address for the current chain is accepted; anything else
    // leaves an error under the field and keeps the scanner open.
    if (scanning) {
        // With no chain, every scan is rejected, because nothing can be checked against it.
        QrScanner(onResult = { raw ->
            val hit = chain?.let { Scan.address(raw, it) }
            if (hit != null) {
                sendTo = hit
                scanning = false
                scanError = null
            } else scanError = R.string.scan_not_address
        })
        TextButton(onClick = { scanning = false }) { Text(stringResource(R.string.cancel)) }
    }
    scanError?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

    OutlinedTextField(
        value = amount,
        onValueChange = { amount = it },
        label = { Text(stringResource(R.string.high)) },
        modifier = Modifier.fillMaxWidth().testTag("send-amount"),
        enabled = !sendAll,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    Tick(sendAll, { sendAll = it }, stringResource(R.string.send_everything), "send-all")

    FeeChips(fee, { fee = it })

    ProblemCard(wallet.sendProblem, "send-problem")

    if (wallet.sending) Busy(pick(R.string.asking_node, R.string.asking_server))

    // The amount is not checked here. An address and no send in progress are enough to enable the
    // button.
    val idle = !wallet.sending && sendTo.isNotEmpty()
    Button(
        onClick = { model.prepare(sendTo, amount, sendAll, fee) },
        enabled = idle,
        modifier = Modifier.fillMaxWidth().testTag("send-check"),
    ) { Text(stringResource(R.string.send_prepare_again)) }
}
