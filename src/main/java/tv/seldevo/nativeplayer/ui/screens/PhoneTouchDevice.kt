/*
 * Reports whether the current device has a touchscreen but declares neither the leanback nor the
 * television system feature.
 */
package tv.seldevo.nativeplayer.ui.screens

import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun isPhoneTouchDevice(): Boolean {
    val context = LocalContext.current
    val pm = context.packageManager
    // All three checks must hold, so a touch-capable device that reports leanback returns false.
    return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
        !pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
        !pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
}
