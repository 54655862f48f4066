/*
 * Expect declaration of a back-press hook whose body each platform supplies.
 */
package drasavan.tianqu.runtime

import androidx.compose.runtime.Composable

@Composable
expect fun BackHandler(enabled: Boolean, onBack: () -> Unit)
