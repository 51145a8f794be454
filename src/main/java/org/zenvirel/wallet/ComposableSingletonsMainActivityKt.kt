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

object ComposableSingletonsMainActivity {
  /**
   * Takes no parameters, so Brand is drawn the same way wherever this lambda is used.
   */
  internal val `lambda$-1263061819`: @Composable () -> Unit = { Brand() }

  /**
   * The second argument of Icon is its content description, so accessibility services announce the
   * refresh string for this drawing.
   */
  internal val `lambda$1980700503`: @Composable () -> Unit = {
    Icon(Drawn.refresh, stringResource(R.string.refresh))
  }

  internal val `lambda$1606547420`: @Composable () -> Unit = {
    Icon(Drawn.lock, stringResource(R.string.lock_now))
  }

  /**
   * The RowScope receiver matches slots such as Material3 button content, which lay their children
   * out in a row.
   */
  internal val `lambda$1901799327`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lock_open))
  }

  internal val `lambda$2011511063`: @Composable () -> Unit = {
    Text(stringResource(R.string.server_address))
  }

  internal val `lambda$-1315864319`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_go))
  }

  internal val `lambda$-665223892`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_pick_file))
  }

  internal val `lambda$32850734`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_paste))
  }

  internal val `lambda$1064599859`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.offer_save))
  }

  internal val `lambda$-999553856`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$-424535591`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.new_next))
  }

  internal val `lambda$463974886`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$549321328`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.check_save))
  }

  internal val `lambda$644100541`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.check_back))
  }

  internal val `lambda$333811628`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.selftest_run))
  }
}
