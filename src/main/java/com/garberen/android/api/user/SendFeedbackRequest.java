/*
 * Posts free-text feedback as the single key of the inherited body; the constructor stores the
 * text before building the body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;

public class SendFeedbackRequest extends ApiRequest {

    private final String feedback;

    public SendFeedbackRequest(String feedback, Callback callback) {
        super("feedbacks.json", HttpMethod.POST, callback);
        this.feedback = feedback;
        buildBody();
    }

    /**
     * A null feedback string is dropped under org.json's put rules, leaving an empty body.
     */
    private void buildBody() {
        try {
            body.put("feedback", feedback);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
