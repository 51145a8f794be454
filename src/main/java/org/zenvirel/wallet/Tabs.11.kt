package org.zenvirel.wallet

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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

    // Plain remember keeps the typed recovery words out of saved instance state, so they are lost
    // on rotation or process death. A new state.typedEpoch also empties the field.
    var restoring by remember(state.typedEpoch) { mutableStateOf("") }
    // Keyed on Unit, so disposeWallet runs once, when this tab leaves composition, and not on each
    // recomposition.
    DisposableEffect(Unit) { onDispose { disposeWallet(model) } }

    // Clear the restore text once a wallet is present.
    LaunchedEffect(wallet?.xpub) {
        if (wallet != null) restoring = ""
    }

    // rememberSaveable keeps an open dialog open across rotation. The restore text above is not
    // saved this way.
    var removeDialogOpen by rememberSaveable { mutableStateOf(false) }

    var forgetDialogOpen by rememberSaveable { mutableStateOf(false) }

    // Keyed on the stored price, so any change to it resets the field to the stored value and
    // drops unsaved edits. With no wallet the field starts empty. Currency below works the same
    // way.
    var price by rememberSaveable(wallet?.price) { mutableStateOf(wallet?.price ?: "") }
    var currency by rememberSaveable(wallet?.currency) { mutableStateOf(wallet?.currency ?: "") }

    // Notification permission is asked for only from this tab.
    var notifyEnabled by remember { mutableStateOf(Notifier.enabled(context)) }
    var notifyDenied by remember { mutableStateOf(false) }
    // This callback is the only place notifyEnabled turns on under Android 13 and later. Until the
    // user answers, the tick stays off. A refusal sets notifyDenied so the error text shows.
    val askNotify =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) Notifier.enable(context, true)
            notifyEnabled = granted
            notifyDenied = !granted
        }

    Page {
        NoticeCard(model, state)
        // The two branches are exclusive. Restore needs no wallet, while export, lock, scan,
        // removal, backup and price need one. The blocks after this if are shown in both cases.
        if (wallet == null) {
            NoWallet(model, state, owner)

            // When state.wordsWithoutWallet is set, the restore form is hidden entirely, and only
            // NoWallet is shown.
            if (!state.wordsWithoutWallet) {
                Block(stringResource(R.string.restore_title)) {
                    Text(
                        stringResource(R.string.restore_text),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = restoring,
                        onValueChange = { restoring = it },
                        minLines = 3,
                        keyboardOptions = secretKeyboard,
                        label = { Text(stringResource(R.string.restore_hint)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("restore-words"),
                    )

                    ProblemCard(state.walletProblem, "wallet-problem")

                    // Disabled while a wallet operation is busy, so a second restore cannot start
                    // during the first. Blank or whitespace-only input is also refused.
                    Button(
                        onClick = { restoreWallet(model, owner, restoring) },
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
                Mono(descriptor)

                OutlinedButton(onClick = {
                    copyToClipboard(context, "descriptor", descriptor)
                }) {
                    Text(stringResource(R.string.wallet_copy))
                }

                Tick(
                    checked = wallet.lockOnOpen,
                    onCheckedChange = { model.saveLock(it, owner) },
                    label = stringResource(R.string.lock_setting),
                    tag = "lock-setting",
                )

                // With no snapshot this falls back to 0, so the scan text and both buttons stay
                // hidden until a snapshot reports more than 1.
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

                    // At 5000 or more the button is hidden, so lookFurther can no longer be
                    // started from this tab.
                    if (lookedTo < 5000) {
                        OutlinedButton(
                            onClick = model::lookFurther,
                            modifier = Modifier.testTag("look-further-more"),
                        ) { Text(stringResource(R.string.look_further_text)) }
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
                    label = { Text(stringResource(R.string.price_hint_eur)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("price"),
                )
                OutlinedTextField(
                    value = currency,
                    onValueChange = { currency = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.currency_hint)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("currency"),
                )
                // Only BAD_PRICE problems appear here. Other wallet problems are shown only in the
                // restore block, which exists only when there is no wallet.
                ProblemCard(
                    state.walletProblem.takeIf { it?.kind == Problem.Kind.BAD_PRICE },
                    "price-problem",
                )
                OutlinedButton(
                    onClick = { savePrice(model, price, currency) },
                    modifier = Modifier.testTag("save-price"),
                ) { Text(stringResource(R.string.price_save)) }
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
            Text(
                stringResource(R.string.notify_off),
                style = MaterialTheme.typography.bodySmall,
            )
            Tick(
                checked = notifyEnabled,
                onCheckedChange = { wants ->
                    if (wants) {
                        // Android 13 asks; older systems simply allow.
                        if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.TIRAMISU
                        ) {
                            // The permission result arrives asynchronously in the askNotify
                            // callback, not here.
                            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            Notifier.enable(context, true)
                            notifyEnabled = true
                        }
                    } else {
                        // Turning notifications off also clears notifyDenied, which hides an
                        // earlier refusal message.
                        Notifier.enable(context, false)
                        notifyEnabled = false
                        notifyDenied = false
                    }
                },
                label = stringResource(R.string.notify_setting),
            )
            if (notifyEnabled) {
                Text(
                    stringResource(R.string.notify_on),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Permission was refused at the system dialog.
            if (notifyDenied) {
                Text(
                    stringResource(R.string.notify_denied),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("notify-denied"),
                )
            }
        }

        PaperBlock(model, state)

        Block(stringResource(pick(R.string.node_title, R.string.server_title))) {
            // The address row is omitted while setup is null. The forget button is shown either
            // way.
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

                    // Both lists count toward the warning. For example, 0 pending and 2 dropped
                    // gives 2, and the red text still shows.
                    val pending = state.pending.size + state.dropped.size
                    if (pending > 0) {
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
                    onClick = {
                        removeDialogOpen = false
                        model.removeWallet(owner)
                    },
                ) { Text(stringResource(R.string.wallet_remove_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { removeDialogOpen = false }) {
                    Text(stringResource(R.string.wallet_remove_no))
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
                    onClick = {
                        forgetDialogOpen = false
                        model.forget(owner)
                    },
                ) { Text(stringResource(R.string.forget_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { forgetDialogOpen = false }) {
                    Text(stringResource(R.string.forget_no))
                }
            },
        )
    }
}
