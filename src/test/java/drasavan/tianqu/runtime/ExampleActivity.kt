/*
 * Sample activity that wires a two-route navigator into Compose. The home button pushes "detail"
 * with number 21; NeedsNumber refuses "detail" unless number is an Int, and Doubler preloads twice
 * that number, so the detail label reads 42. Label draws each text as an Android Button through
 * AndroidView.
 */
package drasavan.tianqu.runtime

import android.os.Bundle
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/** "home" opens "detail", whose data is preloaded from the route's arguments. */
class ExampleActivity : ComponentActivity() {
    private lateinit var navigator: Navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one Navigator across recompositions; the click lambda reads the
            // navigator property only when clicked, after it is assigned.
            navigator = remember {
                val home = RouteNode("home") {
                    Label("Home") { scope.launch { navigator.push("detail", mapOf("number" to 21)) } }
                }
                val detail = RouteNode("detail", preloader = Doubler) {
                    // value is nullable, so the label can read "Detail null" before data arrives.
                    Label("Detail ${rememberPreloadData<Int>().value?.getOrNull()}") {}
                }
                Navigator(listOf(home, detail), listOf(NeedsNumber), scope)
            }
            // Pushes the root once, since the navigator starts with an empty stack.
            LaunchedEffect(Unit) { navigator.push("home") }
            RouterHost(navigator)
        }
    }
}

object Doubler : RoutePreloader<Int> {
    /**
     * The cast throws when number is absent or not an Int; 21 becomes 42.
     */
    override suspend fun preload(context: RouterContext) = context.arguments["number"] as Int * 2
}

object NeedsNumber : RouterGuard {
    override fun matches(context: RouterContext) = context.path == "detail"
    override suspend fun canActivate(context: RouterContext, chain: GuardChain) =
        context.arguments["number"] is Int && chain.proceed(context)
}

@Composable
fun Label(text: String, onClick: () -> Unit) = AndroidView({ Button(it) }) {
    it.text = text
    it.setOnClickListener { onClick() }
}
