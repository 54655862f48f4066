/*
 * Lets a guard pass the context down the chain and get a Boolean result.
 */
package drasavan.tianqu.runtime

/**
 * 守卫责任链
 */
interface GuardChain {
    suspend fun proceed(context: RouterContext): Boolean
}
