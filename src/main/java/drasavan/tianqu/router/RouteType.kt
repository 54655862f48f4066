/*
 * Route kinds a node can have; SCREEN is the only one declared.
 */
package drasavan.tianqu.router

enum class RouteType { SCREEN }
