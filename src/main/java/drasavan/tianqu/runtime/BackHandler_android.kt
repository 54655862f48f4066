/*
 * Android implementation of BackHandler that delegates to the AndroidX Compose BackHandler.
 */
package drasavan.tianqu.runtime

import androidx.compose.runtime.Composable

@Composable
actual fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled, onBack)
}
