/*
 * Exposes the current stack entry through a composition local and turns that entry's preload
 * deferred into Compose state holding a Result.
 */
package drasavan.tianqu.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * 预加载接口
 * @param T 返回的数据类型（例如 User 对象）
 */
interface RoutePreloader<T> {
    /**
     * 在前置 Hook 中执行预加载
     * 可以是网络请求、数据库查询、计算缓存等
     */
    suspend fun preload(context: RouterContext): T
}

/**
 * Null by default, so without a provider the preload state stays null.
 */
val LocalStackEntry = compositionLocalOf<StackEntry?> { null }

/**
 * 预加载hook
 * 用之前可以指定出错时回退路由
 * 另外，这个出错和catch能捕获的出错不是一码事
 *   catch是捕获协程中的代码块crash，主要是上下文环境crash，比如onShow
 *   而我这里的hook是专门抓取preload事件的代码块crash
 *   两者是不同的时机和堆栈，所以能实现的效果也不同
 */
@Composable
inline fun <reified T> rememberPreloadData(): State<Result<T>?> {
    val stackEntry = LocalStackEntry.current
    val deferred = stackEntry?.preloaderDeferred
    val dataState = remember { mutableStateOf<Result<T>?>(null) }

    // Keyed on the deferred, so a new one restarts the await.
    LaunchedEffect(deferred) {
        if (deferred != null) {
            try {
                val result = deferred.await()

                // An Exception returned as the deferred's value also counts as a failure.
                if (result is Exception) {
                    dataState.value = Result.failure(result)
                } else {
                    // Because T is reified, this cast is checked; a mismatch throws and is caught
                    // below.
                    dataState.value = Result.success(result as T)
                }

            } catch (e: Exception) {
                dataState.value = Result.failure(e)
                e.printStackTrace()
            }
        }
    }

    return dataState
}
