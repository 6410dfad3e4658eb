// Stands in for the backend's marketplace: deals (the deals, their categories and the featured ones)
// and the redeem page of an "instructions" deal.
package apistandin

internal fun ApiServer.dealRoutes() {
    route("GET", "deals") { call ->
        val deals = all("deals").objects().filter { it.str("building_id") == call.user.str("building_id") }.map { it.without("building_id") }
        ok("deals" to deals, "categories" to all("categories"), "featured_deals" to deals.filter { it.bool("featured") })
    }

    // The page the deal screen shows in its redeem dialog: how to redeem a deal of the user's building.
    route("GET", "deals/{id}/redeem_webview.html") { call ->
        val deal = get("deals", call.path("id"), "Deal")
        if (deal.str("building_id") != call.user.str("building_id")) fail(404, "Deal not found.")
        html("<h1>${escape(deal.str("company"))}</h1><p>${escape(deal.str("subtitle"))}</p>${deal.str("details") ?: ""}")
    }
}
