/*
 * Robolectric tests for Navigator's guards, stack operations, action stream and rendering through
 * RouterHost. A shared navigator serves five paths whose screens record, per path, a saveable
 * timestamp, a Probe view model and the preload result into seen. A collector launched in the test
 * scope appends each emitted action to actions. idle runs queued main-looper work for a simulated
 * second so emits, preloads and recompositions settle before asserting.
 */
package drasavan.tianqu.runtime

import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class Probe : ViewModel() {
    var cleared = false
    override fun onCleared() {
        cleared = true
    }
}

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    /**
     * Parent of every coroutine the tests launch, so its children can be cancelled and its state
     * checked.
     */
    private val job = Job()
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    private val actions = mutableListOf<NavigationAction>()

    private data class Seen(val saved: Long, val model: Probe, val data: Result<String>?)
    private val seen = mutableMapOf<String, Seen>()

    private class Guard(val path: String, val answer: Boolean?) : RouterGuard {
        override fun matches(context: RouterContext) = context.path == path
        // A null answer defers to the rest of the chain.
        override suspend fun canActivate(context: RouterContext, chain: GuardChain) = answer ?: chain.proceed(context)
    }

    private val preloader = object : RoutePreloader<String> {
        // Only the "fail" path throws, to test failed preloads.
        override suspend fun preload(context: RouterContext) = if (context.path == "fail") error("offline") else "data"
    }

    private val navigator = Navigator(
        listOf("a", "b", "c", "x", "fail").map { path ->
            RouteNode(path, preloader = preloader) {
                val data = rememberPreloadData<String>().value
                // Each screen checks it is composed with its own entry's context and inside an
                // animated visibility scope.
                check(LocalStackEntry.current!!.context == it && localAnimatedVisibilityScope.current != null)
                checkNotNull(localSharedTransitionScope.current)
                // rememberSaveable keeps the first timestamp for an entry while it stays on the
                // stack.
                seen[path] = Seen(rememberSaveable { System.nanoTime() }, viewModel(), data)
            }
        },
        listOf(Guard("a", null), Guard("x", false), Guard("c", true), Guard("c", false)),
        scope,
    ).also { navigator -> scope.launch { navigator.actions.collect { actions += it } } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Runs the suspend push on the test thread, then lets posted work settle; returns whether the
     * push happened.
     */
    private fun go(path: String) = runBlocking { navigator.push(path) }.also { idle() }

    private fun paths() = navigator.backStack.map { it.context.path }

    private fun ComponentActivity.views(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun guards() {
        // a defers and passes, x is refused, and c passes although its second guard says false,
        // since the first answers true without proceeding.
        assertTrue(go("a") && !go("x") && go("c"))
        assertEquals(listOf("a", "c"), paths())
        // The refused push emits nothing.
        assertEquals(listOf(NavigationAction.PUSH, NavigationAction.PUSH), actions)
    }

    @Test
    fun stack() {
        "abcbc".forEach { go("$it") }
        // Keeps a,b,c,b.
        navigator.popUntil("b")
        assertEquals(listOf("a", "b", "c", "b"), paths())
        assertTrue(navigator.pop())
        navigator.popToRoot()
        // pop leaves a,b,c, popToRoot leaves a, and pop at the root returns false and leaves
        // lastAction alone.
        assertFalse(navigator.pop())
        assertEquals(NavigationAction.POP_TO_ROOT, navigator.lastAction)
        // Cancels the action collector, so the push and pop below are not recorded.
        job.children.forEach { it.cancel() }
        go("b")
        // x is not stacked, so this pops back to the root.
        navigator.popUntil("x")
        idle()
        assertEquals(listOf("a"), paths())
        val pops = listOf(NavigationAction.POP_UNTIL, NavigationAction.POP, NavigationAction.POP_TO_ROOT)
        assertEquals(List(5) { NavigationAction.PUSH } + pops, actions)
    }

    @Test
    fun example() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idle()
        activity.views("Home").single().performClick()
        idle()
        // Home is gone and the detail screen shows 21 doubled.
        assertEquals(listOf(0, 1), listOf("Home", "Detail 42").map { activity.views(it).size })
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, activity.views("Home").size)
        // Back at the root the back callback is disabled again.
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun rendering() {
        // Rendering starts before any push so each screen records into seen.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { RouterHost(navigator) }
        go("a")
        val a = seen.getValue("a")
        go("b")
        val b = seen.getValue("b")
        // Separate entries resolve separate Probe instances.
        assertTrue(a.model != b.model)
        navigator.pop()
        idle()
        // a's saved timestamp survives while b covers it.
        assertEquals(a.saved, seen.getValue("a").saved)
        // Popping b cleared its store, so its Probe saw onCleared.
        assertTrue(b.model.cleared)
        go("b")
        // A new push of b is a new entry with a fresh timestamp.
        assertTrue(b.saved != seen.getValue("b").saved)
        go("fail")
        // The preloader's exception reaches the screen as a failed Result.
        assertEquals("offline", seen.getValue("fail").data!!.exceptionOrNull()!!.message)
        // The preload failure did not cancel the scope's job.
        assertTrue(job.isActive)
    }
}
