/*
 * Runs the guards that match the context as a chain: each guard's canActivate receives the chain
 * and may call proceed to run the next one.
 */
package drasavan.tianqu.runtime

internal object GuardProcessor {
    suspend fun processGuards(context: RouterContext, guards: List<RouterGuard>): Boolean {
        val matchedGuards = guards.filter { it.matches(context) }
        if (matchedGuards.isEmpty()) return true

        // One counter shared by every proceed call keeps the guards in list order.
        var index = 0
        // 内部的责任链实现
        val chain = object : GuardChain {
            override suspend fun proceed(context: RouterContext): Boolean {
                if (index < matchedGuards.size) {
                    val guard = matchedGuards[index++]
                    // 将当前链 (this) 传递下去
                    return guard.canActivate(context, this)
                }
                // Past the last guard, the chain returns true.
                return true
            }
        }
        return chain.proceed(context)
    }
}
