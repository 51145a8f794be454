package org.zenvirel.wallet

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SendTab(model: WalletModel, state: WalletState, owner: Owner) {
    val context = androidx.compose.ui.platform.LocalContext.current
    var to by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var spendAll by rememberSaveable { mutableStateOf(false) }
    var feeRate by rememberSaveable { mutableStateOf(2L) }
    var scanning by rememberSaveable { mutableStateOf(false) }
    // String resource of a note shown under the form, if any.
    var sendNote by remember { mutableStateOf<Int?>(null) }
    val chain = state.setup?.chain
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true else sendNote = R.string.scan_denied
    }
    // The system dialog is shown only when the camera permission is not yet granted; otherwise
    // scanning starts at once.
    fun startScanning() {
        val perm = android.Manifest.permission.CAMERA
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, perm)
            == PackageManager.PERMISSION_GRANTED) {
            scanning = true
        } else {
            launcher.launch(perm)
        }
    }

    Page {
        // Without a wallet nothing below is drawn, neither the sent result nor the form.
        if (state.wallet == null) { NoWallet(model, state, owner); return@Page }

        val sent = state.sentTxid
        // Drawn above the form, so the last result and a new form can show together.
        if (sent != null) Block(stringResource(R.string.sent_title)) {
            Text(stringResource(pick(R.string.sent_text, R.string.sent_text_server)))
            Mono(sent, tag = "sent-txid")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { copyToClipboard(context, "txid", sent) }) {
                    Text(stringResource(R.string.copy))
                }
                // Resets the form along with the sent result; the fee rate is kept for the next
                // send.
                TextButton(onClick = { model.clearSent(); to = ""; amount = ""; spendAll = false }) {
                    Text(stringResource(R.string.send_another))
                }
            }
        }

        val draft = state.draft
        if (draft == null) Block(stringResource(R.string.send_title)) {
            // Trimmed only when read for sending, so the field keeps exactly what was typed or
            // scanned.
            val address = to.trim()

            Text(stringResource(R.string.send_warning))
            OutlinedTextField(
                value = to,
                onValueChange = { to = it; sendNote = null },
                label = { Text(stringResource(R.string.send_to)) },
                singleLine = true, enabled = !state.sending,
                trailingIcon = { QrScanButton(enabled = !state.sending) { startScanning() } },
                modifier = Modifier.fillMaxWidth().testTag("send-to"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' }
                        .replace("..", "."); spendAll = false; sendNote = null },
                    label = { Text(stringResource(R.string.send_amount)) }, singleLine = true,
                    supportingText = { Text(stringResource(R.string.send_amount_server)) },
                    enabled = !(state.sending || spendAll), modifier = Modifier.width(140.dp).testTag("send-amount"))
                OutlinedTextField(
                    value = feeRate.toString(), onValueChange = { it.toLongOrNull()?.let { r -> feeRate = r } },
                    label = { Text(stringResource(R.string.fee_rate)) }, singleLine = true,
                    enabled = !state.sending,
                    supportingText = { Text(stringResource(R.string.fee_rate_server)) },
                    modifier = Modifier.width(160.dp).testTag("send-feerate"))
            }

            // A row, like reusing an address: this is a choice, not an action.
            Row(modifier = Modifier.testTag("send-all-row"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ticking spend-all empties the amount, and the amount field stays disabled while
                // it is ticked.
                Checkbox(checked = spendAll, enabled = !state.sending,
                    onCheckedChange = {
                        spendAll = it
                        if (it) amount = ""
                    })
                Text(stringResource(R.string.send_all), style = MaterialTheme.typography.bodySmall)
            }
            if (spendAll) {
                Text(stringResource(R.string.send_all_note),
                    style = MaterialTheme.typography.bodySmall)
            }
            sendNote?.let {
                Text(stringResource(it), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error)
            }
            // The chain comes from setup and is null when setup is null.
            Button(onClick = { model.startSend(chain, address, amount, feeRate, spendAll) },
                modifier = Modifier.fillMaxWidth().testTag("send-go"), enabled = !state.sending) {
                Text(stringResource(R.string.send_go))
            }
        } else {
            Block(stringResource(R.string.send_confirm_title)) {
                // With spend-all no amount was typed, so the shown amount comes from the plan's
                // first payment; this needs at least one payment.
                PlanFields(draft.plan, draft.to, if (draft.everything) draft.plan.payments[0].amountSat else draft.plan.sentSat)
                if (draft.against > 0) Text(stringResource(R.string.send_against_text),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("send-against"))
                // The current time is read only when this recomposes, so the warning can appear
                // late until something else changes state.
                if (state.pending.any { it.waitsLong(java.lang.System.currentTimeMillis()) }) {
                    Text(stringResource(R.string.send_beside_waiting),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("send-beside-waiting"))
                }
                if (draft.plan.leftBehind > 0) {
                    Text(stringResource(R.string.partial_note, draft.plan.inputs.size.toString(), draft.plan.leftBehind),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(stringResource(R.string.send_confirm_text), style = MaterialTheme.typography.bodySmall)
                ProblemCard(state.sendProblem, "send-problem")
                if (state.sending) Busy(R.string.sending)
                Button(onClick = { model.confirmSend(owner) }, modifier = Modifier.fillMaxWidth().testTag("send-go"),
                    enabled = !state.sending) { Text(stringResource(R.string.send_confirm_go)) }
                TextButton({ model.cancelSend() }, modifier = Modifier.fillMaxWidth(), enabled = !state.sending) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}
