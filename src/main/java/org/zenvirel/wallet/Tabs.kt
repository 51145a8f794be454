package org.zenvirel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Scrollable full-size page using the shared screen padding and gap.
@Composable
private fun Page(content: @Composable () -> Unit) = Column(
    Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(screenPadding),
    verticalArrangement = gap,
) { content() }

// Indeterminate progress bar with a caption below it.
@Composable
private fun Busy(textId: Int) = androidx.compose.foundation.layout.Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    // No progress value is passed, so the bar animates indeterminately; fillMaxWidth stretches it
    // to the width the parent allows, since this Column sets no modifier.
    LinearProgressIndicator(Modifier.fillMaxWidth())
    // textId must name a string resource, or stringResource throws at composition.
    Text(stringResource(textId), style = MaterialTheme.typography.bodySmall)
}
