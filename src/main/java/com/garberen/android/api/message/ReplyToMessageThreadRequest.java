/*
 * Posts a reply to a message thread, sending the thread's main message ID and the reply text. When
 * that ID exists, it also sets cacheKeys to the path that fetches the same thread.
 */
package com.garberen.android.api.message;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.MessageThread;

import org.json.JSONException;

public class ReplyToMessageThreadRequest extends ApiRequest {

    private final MessageThread thread;
    private final String replyText;

    public ReplyToMessageThreadRequest(MessageThread messageThread, String replyText, Callback callback) {
        super("message_threads/reply.json", HttpMethod.POST, 0L, callback);
        this.thread = messageThread;
        this.replyText = replyText;
        buildBody();
        // cacheKeys is set only for a non-null main message ID; the key matches the path
        // GetMessageThreadRequest uses, for example message_threads/42.json.
        if (messageThread.getMainMessageId() != null) {
            cacheKeys = new String[] { "message_threads/" + messageThread.getMainMessageId() + ".json" };
        }
    }

    private void buildBody() {
        try {
            // A null main message ID leaves message_id out of the body, following org.json's put
            // rules.
            body.put("message_id", thread.getMainMessageId());
            body.put("reply_text", replyText);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
