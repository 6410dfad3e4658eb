// Stands in for the backend's marketplace: deals (the deals, their categories and the featured ones).
package apistandin

internal fun ApiServer.dealRoutes() {
    route("GET", "deals") { call ->
        val deals = all("deals").objects().filter { it.str("building_id") == call.user.str("building_id") }.map { it.without("building_id") }
        ok("deals" to deals, "categories" to all("categories"), "featured_deals" to deals.filter { it.bool("featured") })
    }
}
