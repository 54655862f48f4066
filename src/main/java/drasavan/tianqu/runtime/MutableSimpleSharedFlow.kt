package drasavan.tianqu.runtime

import kotlinx.coroutines.awaitCancellation

internal class MutableSimpleSharedFlow<T> : SimpleSharedFlow<T> {
    private val collectors = mutableListOf<suspend (T) -> Unit>()

    // collect 是一个挂起函数，在协程中开启一个永不结束的任务
    // 这种方式非常适合处理 UI 另外，它不关心相同的添加多次的问题，能支持更多的使用场景
    override suspend fun collect(collector: suspend (T) -> Unit): Nothing {
        collectors.add(collector)
        try {
            // 挂起在这里，永不返回。
            // 如果协程被取消了（比如 LaunchedEffect 的 key 变了，或者页面销毁了）
            // 这里会抛出 CancellationException，finally 块会立即执行，从而移除监听
            awaitCancellation()
        } finally {
            // Removes one matching entry per cancelled collect, so a collector added twice stays
            // until both calls end.
            collectors.remove(collector)
        }
    }

    /**
     * Collectors run one after another, and emit returns after the last. Collectors added or
     * removed meanwhile don't change this pass.
     */
    suspend fun emit(value: T) {
        // 遍历副本，防止并发修改
        collectors.toList().forEach { it(value) }
    }
}
