/*
 * Holds ready-made composable lambdas as object fields, so each one is built once and the same
 * instance is handed out on every recomposition rather than a new lambda per call. Each shows
 * either an icon with a localized description or a single localized text label. Strings are read
 * through stringResource, so they follow the current configuration's locale.
 */
package org.zenvirel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object MainActivityTexts {
  /**
   * Takes no parameters, so Brand is drawn the same way wherever this lambda is used.
   */
  internal val brandTitle: @Composable () -> Unit = { Brand() }

  /**
   * The second argument of Icon is its content description, so accessibility services announce the
   * refresh string for this drawing.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Drawn.refresh, stringResource(R.string.refresh))
  }

  internal val lockNowIcon: @Composable () -> Unit = {
    Icon(Drawn.lock, stringResource(R.string.lock_now))
  }

  /**
   * The RowScope receiver matches slots such as Material3 button content, which lay their children
   * out in a row.
   */
  internal val lockOpenButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lock_open))
  }

  internal val serverAddressLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.server_address))
  }

  internal val serverGoButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_go))
  }

  internal val setupPickFileButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_pick_file))
  }

  internal val setupPasteButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_paste))
  }

  internal val offerSaveButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.offer_save))
  }

  internal val offerCancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val newWalletNextButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.new_next))
  }

  internal val newWalletCancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val checkSaveButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.check_save))
  }

  internal val checkBackButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.check_back))
  }

  internal val selfTestRunButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.selftest_run))
  }
}
