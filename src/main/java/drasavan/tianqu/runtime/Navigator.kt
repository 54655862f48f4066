/*
 * Keeps the screen back stack as Compose state and turns push and pop calls into changes to it. A
 * push finds the route by path, runs the guards, starts any preloader in the given scope and
 * appends a StackEntry. Pops remove entries down to a target size, never below one, clearing each
 * removed entry's ViewModelStore. Every change sets lastAction and emits it on actions. RouterHost
 * links back presses to pop and hands drawing to ScreenRouterRenderer.
 */
package drasavan.tianqu.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import drasavan.tianqu.runtime.renderer.ScreenRouterRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class Navigator(
    routes: List<RouteNode>,
    private val guards: List<RouterGuard> = emptyList(),
    private val scope: CoroutineScope,
) {
    private val routes = routes.associateBy { it.path }
    private val actionFlow = MutableSimpleSharedFlow<NavigationAction>()
    val actions: SimpleSharedFlow<NavigationAction> = actionFlow
    val backStack = mutableStateListOf<StackEntry>()
    var lastAction: NavigationAction? = null
        private set

    fun isEntryAlive(entry: StackEntry) = entry in backStack

    suspend fun push(path: String, arguments: Map<String, Any?> = emptyMap()): Boolean {
        // getValue throws for a path that has no route.
        val node = routes.getValue(path)
        val context = RouterContext(path, arguments)
        if (!GuardProcessor.processGuards(context, guards)) return false
        // A failing preload is caught and the exception becomes the Deferred's value, so awaiting
        // it does not throw.
        val deferred = node.preloader?.let { scope.async { try { it.preload(context) } catch (e: Exception) { e } } }
        backStack.add(StackEntry(node, context, deferred))
        return changed(NavigationAction.PUSH)
    }

    fun pop() = popTo(backStack.size - 1, NavigationAction.POP)

    fun popToRoot() = popTo(1, NavigationAction.POP_TO_ROOT)

    /**
     * A missing path gives indexOfLast -1, so the target is 0 and popTo keeps only the root; for
     * a,b,c,b,c and "b" the target is 3+1=4.
     */
    fun popUntil(path: String) = popTo(backStack.indexOfLast { it.context.path == path } + 1, NavigationAction.POP_UNTIL)

    private fun popTo(size: Int, action: NavigationAction): Boolean {
        val keep = maxOf(size, 1)
        if (backStack.size <= keep) return false
        while (backStack.size > keep) backStack.removeAt(backStack.lastIndex).viewModelStore.clear()
        return changed(action)
    }

    private fun changed(action: NavigationAction): Boolean {
        lastAction = action
        // lastAction is set at once, while the emit runs later in scope.
        scope.launch { actionFlow.emit(action) }
        return true
    }
}

@Composable
fun RouterHost(navigator: Navigator) {
    val holder = rememberSaveableStateHolder()
    // Enabled only while there is an entry to pop above the root.
    BackHandler(enabled = navigator.backStack.size > 1) { navigator.pop() }
    ScreenRouterRenderer().Render(navigator, holder)
}
