/*
 * Contract for drawing a navigator's back stack for one route type, given the SaveableStateHolder
 * that RouterHost remembers.
 */
package drasavan.tianqu.runtime.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import drasavan.tianqu.router.RouteType
import drasavan.tianqu.runtime.Navigator

interface RouterRenderer {
    val supportedType: RouteType

    @Composable
    fun Render(navigator: Navigator, saveableStateHolder: SaveableStateHolder)
}
