/*
 * Draws the topmost screen entry of the navigator's back stack, animating between screens as that
 * entry changes. The animation direction comes from the navigator's last action. Each entry's
 * saved UI state is keyed by its id and is discarded once the navigator no longer keeps that entry
 * alive. The entry itself is also supplied as the ViewModel owner and stack entry for the screen's
 * content.
 */
package drasavan.tianqu.runtime.renderer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import drasavan.tianqu.router.RouteType
import drasavan.tianqu.runtime.NavigationAction
import drasavan.tianqu.runtime.Navigator
import drasavan.tianqu.runtime.localAnimatedVisibilityScope
import drasavan.tianqu.runtime.localSharedTransitionScope
import drasavan.tianqu.runtime.LocalStackEntry

class ScreenRouterRenderer : RouterRenderer {
    override val supportedType: RouteType = RouteType.SCREEN

    @Composable
    override fun Render(navigator: Navigator, saveableStateHolder: SaveableStateHolder) {
        // 取出当前的 Screen
        val currentScreenEntry = navigator.backStack.lastOrNull { it.node.type == supportedType } ?: return

        SharedTransitionLayout {
            // Publishes the shared-transition scope so screen content can run shared-element
            // animations across screens.
            CompositionLocalProvider(
                localSharedTransitionScope provides this
            ) {
                // Because contentKey is the entry id, a new entry object with the same id does not
                // start a transition.
                AnimatedContent(
                    targetState = currentScreenEntry,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        // 判断是否是回抽（Pop）操作
                        val isPopAnim = navigator.lastAction == NavigationAction.POP ||
                                navigator.lastAction == NavigationAction.POP_TO_ROOT ||
                                navigator.lastAction == NavigationAction.POP_UNTIL

                        // 如果是进页面走 targetState，如果是出页面走 initialState
                        val strategy = if (isPopAnim) {
                            // Popping B back to A uses B's strategy, the same one that animated B
                            // in when it was pushed.
                            initialState.node.transition
                        } else {
                            targetState.node.transition
                        }
                        strategy.buildTransitionSpec(this, initialState, targetState, isPopAnim)
                    },
                    label = "route_transition",
                    contentKey = { it.id }
                ) { entry ->
                    CompositionLocalProvider(
                        localAnimatedVisibilityScope provides this
                    ) {
                        saveableStateHolder.SaveableStateProvider(entry.id) {
                            // onDispose runs when this entry leaves composition after its exit
                            // animation; an entry that is only covered by a push stays alive and
                            // keeps its saved state.
                            DisposableEffect(entry) {
                                onDispose {
                                    if (!navigator.isEntryAlive(entry)) {
                                        saveableStateHolder.removeState(entry.id)
                                    }
                                }
                            }

                            // Supplying the entry as the ViewModelStoreOwner scopes the screen's
                            // ViewModels to this back-stack entry.
                            CompositionLocalProvider(
                                LocalViewModelStoreOwner provides entry,
                                LocalStackEntry provides entry
                            ) {
                                entry.node.composable(entry.context)
                            }
                        }
                    }
                }
            }
        }
    }
}
