package org.zenvirel.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

@Composable
fun OverviewTab(
    model: WalletModel,
    state: WalletState,
    owner: Owner,
    go: (Section) -> Unit,
) {
    // No setup yet means nothing is drawn, including the forget dialog below.
    val setup = state.setup ?: return
    val snap = state.snapshot
    // Id of the dropped note waiting for a forget confirmation, if any.
    val confirmForget = rememberSaveable { mutableStateOf<String?>(null) }

    Page {
        // ── Balance ──
        AccountCard(state, caption = glassUi_overview_balance,
            "overview-account-card") {
            // Null when there is no snapshot or no balance yet, so a spinner stands in for the
            // figure.
            when (snap?.activeBalance) {
                null -> CircularProgressIndicator(
                    strokeWidth = 2.dp, color = CactusSage
                )
                // A zero balance gets its own layout because a zero shown too early could be
                // wrong.
                0L -> Column {
                    when {
                        // Not safe to print a zero yet: still syncing, or the
                        // freshness probe has not come back.
                        snap.lastSeenMs == 0L || !snap.isReliable -> {
                            Text(
                                glassUi_overview_syncing,
                                style = MaterialTheme.typography.labelLarge,
                                color = CactusMuted,
                                modifier = Modifier.testTag("balance-syncing"),
                            )
                            // Whenever the zero is held back, this line shows the "never" label,
                            // even if a last-seen time exists.
                            Text(
                                glassUi_overview_lastSeenNever,
                                style = MaterialTheme.typography.bodySmall,
                                color = CactusMuted,
                            )
                        }
                        else -> {
                            // A zero is printed only when a last-seen time exists and the
                            // freshness probe marks it reliable.
                            Text(
                                glassUi_overview_zero,
                                style = MaterialTheme.typography.displaySmall,
                                color = CactusOlive,
                                modifier = Modifier.testTag("balance-zero"),
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                glassUi_overview_lastSeen(lastSeenLabel(snap.lastSeenMs)),
                                style = MaterialTheme.typography.bodySmall,
                                color = CactusMuted,
                            )
                        }
                    }
                }
                else -> {
                    AmountLine(
                        model.amount.active(snap.activeBalance),
                        tens = CactusOlive,
                        unit = CactusMuted,
                        modifier = Modifier.testTag("balance-value"),
                    )
                    // Dropped total for the whole wallet.
                    if (snap.dropped > 0) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            glassUi_overview_dropped(model.amount.active(snap.dropped).display),
                            style = MaterialTheme.typography.bodySmall,
                            color = CactusRose,
                            modifier = Modifier.testTag("balance-dropped"),
                        )
                    }
                    // A non-zero figure is always shown, and the italic last-seen line appears
                    // only while it is not reliable.
                    if (!snap.isReliable) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            glassUi_overview_lastSeen(lastSeenLabel(snap.lastSeenMs)),
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontStyle = FontStyle.Italic),
                            color = CactusOlive,
                            modifier = Modifier.testTag("balance-lastseen"),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Setup slab — only while still open ────────────────────────
        if (!setup.cleared) {
            // Once setup is cleared, the slab is gone for good.
            SetupNow(setup, go)
        }

        // ── Your addresses ────────────────────────────────────────────
        // Grouped by key.
        SectionTitle(glassUi_overview_reuseAddress)
        for (card in WalletCards.ordered(state.keys, state.spendPlaces, state.accountBalances)) {
            when (card) {
                is WalletCard.Spending -> {
                    val k = card.key
                    // n is the total number of spending cards, the same for every card in the
                    // loop.
                    KeyCard(
                        k,
                        s1 = state.keysOnFile.zatAddressByAccount[k.accountIndex],
                        s2 = state.keysOnFile.transparentAddresses[k.accountIndex],
                        n = WalletCards.spendingCards(state.keys).size,
                    )
                }
                is WalletCard.Savings -> AccountCard(state, card.account)
                is WalletCard.Dropped -> DroppedPool(
                    dropped = state.dropped,
                    mode = state.mode,
                    security = state.setup?.security,
                    testTag = "overview-dropped-pool",
                )
            }
        }
    }

    // The dialog sits outside Page and is driven by saveable state, so a pending confirmation
    // survives recreation.
    confirmForget.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmForget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    run {
                        // The forget intent is sent before the pending id is cleared, while Cancel
                        // or dismiss only clears it.
                        model.onIntent(AppIntent.ForgetDroppedNote(owner, id))
                        confirmForget.value = null
                    }
                }, modifier = Modifier.testTag("dropped-forget-yes")) { Text(glassUi_overview_forgetConfirm) }
            },
            dismissButton = {
                TextButton(onClick = { confirmForget.value = null }) { Text(glassUi_common_cancel) }
            },
            title = { Text(glassUi_overview_forgetTitle) },
            text = { Text(glassUi_overview_forgetBody) },
        )
    }
}
