/*
 * One shared composable showing the localized OK label, with a RowScope receiver for row-based
 * button content.
 */
package org.zenvirel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object PartsTexts {
  internal val noteOkButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
  }
}
