package drasavan.tianqu.runtime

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
