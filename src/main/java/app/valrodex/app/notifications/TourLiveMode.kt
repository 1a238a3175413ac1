/*
 * Tags each plan: APP for the route-free fallback, ROUTE for route progress.
 */
package app.valrodex.app.notifications

enum class TourLiveMode { APP, ROUTE }
