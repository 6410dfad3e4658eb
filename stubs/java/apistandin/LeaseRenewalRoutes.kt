// Stands in for the backend's lease renewal: the agreement page for a term option
// (lease_renewals/agreement_webview?id=<id>) and lease_renewals/finalize?lease_term_option_id=<id>
// with the PNG signature as the body ("-1" = not renewing). The term options come with the user.
package apistandin

internal fun ApiServer.leaseRenewalRoutes() {
    route("GET", "lease_renewals/agreement_webview") { call ->
        val renewal = call.user.get("lease_renewal")?.takeIf { it.isJsonObject }?.asJsonObject ?: fail(404, "No lease renewal is waiting for you.")
        val option = renewal.array("lease_term_options").objects().firstOrNull { it.str("id") == call.query["id"] } ?: fail(404, "Lease term not found.")
        html("<h1>Lease renewal agreement</h1><p>Resident: ${escape(call.user.str("name"))}, unit ${escape(call.user.str("unit_number"))}</p>" +
            if (option.str("id") == "-1") "<p>You will not renew your lease, which ends on its current end date.</p>"
            else "<p>You renew your lease for ${escape(option.str("display"))}. All other terms of your lease stay the same.</p>")
    }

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
