package org.zenvirel.wallet

import android.os.Build
import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, hands the view's accessibility data sensitivity back to the system default. */
class WordsOnScreenDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // setAccessibilityDataSensitive exists only from API 34. On older releases dispose does
        // nothing.
        if (Build.VERSION.SDK_INT >= 34) view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_AUTO)
    }
}
