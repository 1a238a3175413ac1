/*
 * Route-start loading states: RouteStartsRefresh retries after EMPTY or FAILED, otherwise uses the
 * settled interval.
 */
package app.valrodex.app.ui.map.arcore

enum class RouteStartsState { LOADING, READY, EMPTY, FAILED }
