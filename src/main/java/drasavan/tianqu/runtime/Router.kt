/*
 * Types shared by the navigator and renderer: the context a route opens with, guards, the action
 * stream, route nodes, stack entries and transitions. Each StackEntry owns its own ViewModelStore
 * and a random id, so two pushes of one path get separate view models. A TransitionStrategy turns
 * a change between two entries into a ContentTransform, with isPop choosing the direction. The two
 * composition locals stay null until something provides the animation scopes.
 */
package drasavan.tianqu.runtime

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import drasavan.tianqu.router.RouteType
import java.util.UUID
import kotlinx.coroutines.Deferred

data class RouterContext(val path: String, val arguments: Map<String, Any?> = emptyMap())

interface RouterGuard {
    fun matches(context: RouterContext): Boolean

    /**
     * The guards shown here either return their own answer or return chain.proceed(context);
     * matches picks which contexts a guard sees.
     */
    suspend fun canActivate(context: RouterContext, chain: GuardChain): Boolean
}

interface SimpleSharedFlow<T> {
    /**
     * Returning Nothing means collect never ends normally, only by throwing, such as on
     * cancellation.
     */
    suspend fun collect(collector: suspend (T) -> Unit): Nothing
}

enum class NavigationAction { PUSH, POP, POP_TO_ROOT, POP_UNTIL }

class RouteNode(
    val path: String,
    val type: RouteType = RouteType.SCREEN,
    val transition: TransitionStrategy = SlideTransition,
    val preloader: RoutePreloader<*>? = null,
    val composable: @Composable (RouterContext) -> Unit,
)

class StackEntry(
    val node: RouteNode,
    val context: RouterContext,
    val preloaderDeferred: Deferred<Any?>? = null,
) : ViewModelStoreOwner {
    /**
     * Random per instance, so pushing the same path again gives a new id.
     */
    val id: String = UUID.randomUUID().toString()
    override val viewModelStore = ViewModelStore()
}

interface TransitionStrategy {
    fun buildTransitionSpec(
        scope: AnimatedContentTransitionScope<StackEntry>,
        initialState: StackEntry,
        targetState: StackEntry,
        isPop: Boolean,
    ): ContentTransform
}

/** A push slides the new screen in from the end and the old one out to the start; a pop the reverse. */
object SlideTransition : TransitionStrategy {
    override fun buildTransitionSpec(
        scope: AnimatedContentTransitionScope<StackEntry>,
        initialState: StackEntry,
        targetState: StackEntry,
        isPop: Boolean,
    ): ContentTransform {
        // One direction serves both halves because each slide moves content toward the side it is
        // given.
        val towards = if (isPop) SlideDirection.End else SlideDirection.Start
        return scope.slideIntoContainer(towards) togetherWith scope.slideOutOfContainer(towards)
    }
}

/**
 * Screens read these to take part in shared and visibility animations; RouterTest checks they are
 * non-null under RouterHost.
 */
val localSharedTransitionScope = compositionLocalOf<SharedTransitionScope?> { null }
val localAnimatedVisibilityScope = compositionLocalOf<AnimatedVisibilityScope?> { null }
