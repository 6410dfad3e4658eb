// Stands in for the backend's lease renewal: lease_renewals/finalize?lease_term_option_id=<id>
// with the PNG signature as the body ("-1" = not renewing). The term options come with the user.
package apistandin

internal fun ApiServer.leaseRenewalRoutes() {
    route("POST", "lease_renewals/finalize") { call ->
        val renewal = call.user.get("lease_renewal")?.takeIf { it.isJsonObject }?.asJsonObject ?: fail(422, "No lease renewal is waiting for you.")
        val optionId = call.query["lease_term_option_id"]
        if (optionId != "-1" && renewal.array("lease_term_options").objects().none { it.str("id") == optionId }) fail(422, "Please choose a lease term.")
        if (call.bytes.isEmpty()) fail(422, "Please sign the lease renewal.")
        insert("lease_renewal_signatures", obj("user_id" to call.user.str("id"), "lease_term_option_id" to optionId,
            "renewing" to (optionId != "-1"), "signature_url" to storeUpload(call.bytes, "image/png"), "signed_at" to now()))
        call.user.remove("lease_renewal")
        ok()
    }
}
