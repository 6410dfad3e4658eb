/*
 * Posts a reply to the maintenance request whose id is placed in the path, putting the reply text
 * into the inherited body.
 */
package com.garberen.android.api.maintenance

import com.garberen.android.api.ApiRequest

class MaintenanceReplyRequest(maintenanceRequestId: String, replyText: String, handler: ApiRequest.Callback) :
        ApiRequest("maintenance_requests/$maintenanceRequestId/reply.json", ApiRequest.HttpMethod.POST, handler) {

    init {
        body.put("reply_text", replyText)
    }
}
