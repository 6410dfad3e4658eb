/*
 * Tests ApiRequest subclasses end to end against the local server that ServerTest starts. Each
 * test sends a request, and waitFor runs the main looper until the shared callback has filled a
 * field. The test then reads the app's session state or the server's stored rows. A test that
 * sends twice clears success in between, so the second wait cannot pass on the first response.
 */
package com.garberen.android.api;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.api.community.CreateCommunityPost;
import com.garberen.android.api.community.FetchCommunityPosts;
import com.garberen.android.api.user.CreateTokenRequest;
import com.garberen.android.api.user.CurrentUserRequest;
import com.garberen.android.messagable.CommunityPost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest extends ServerTest {
    /**
     * Filled only by the success branch of the callback and read after waitFor returns; it stays
     * null while a request is in flight or after a failure.
     */
    private JSONObject success;
    /**
     * Filled only by the failure branch, together with failureMessage, so both describe the same
     * failed response.
     */
    private Integer failureStatus;
    private String failureMessage;

    /**
     * One callback is shared by every request in a test and only records its arguments, so all
     * assertions run on the test thread after the wait instead of inside the callback.
     */
    private final ApiRequest.Callback callback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(JSONObject response) {
            success = response;
        }

        @Override
        public void onFailure(Integer status, String message, ApiRequest request, JSONObject response) {
            failureStatus = status;
            failureMessage = message;
        }
    };

    @Test
    public void signInStartsTheSessionAndTheNextRequestCarriesTheToken() throws Exception {
        new CreateTokenRequest("resident@example.com", "password", callback).send();
        waitFor(() -> success != null);
        // The token response must be stored as the session before getAuthToken, getCurrentUser and
        // getCurrentBuilding can answer from it.
        Application.getInstance().setSession(success);

        String token = Application.getInstance().getAuthToken();
        assertNotNull(token);
        assertEquals("Jordan Rivera", Application.getInstance().getCurrentUser().getName());
        assertEquals("Maple Court", Application.getInstance().getCurrentBuilding().getName());

        // Cleared so the next wait ends only on the second response; that wait also accepts a
        // failure, so a refused request fails at assertNull instead of timing out.
        success = null;
        new CurrentUserRequest(callback).send();
        waitFor(() -> success != null || failureMessage != null);
        assertNull(failureMessage);
        assertEquals("resident@example.com", success.getJSONObject("user").getString("email"));
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        new CreateTokenRequest("resident@example.com", "wrong", callback).send();
        waitFor(() -> failureMessage != null);
        assertNull(success);
        // The status arrives boxed as an Integer, so it is compared with Integer.valueOf rather
        // than the int 422.
        assertEquals(Integer.valueOf(422), failureStatus);
        assertEquals("The email and password combination is incorrect.", failureMessage);
    }

    @Test
    public void aPostRightAfterAGetOfTheSamePathIsSentNotAnsweredFromTheCache() throws Exception {
        signIn();
        new FetchCommunityPosts(callback).send();
        waitFor(() -> success != null);
        success = null;
        new CreateCommunityPost(new CommunityPost("Book swap", "Lobby shelf.", null), callback).send();
        waitFor(() -> success != null);
        // Checked on the server's stored rows rather than through success, because a POST answered
        // from the GET's cache would also fill success.
        assertTrue(server.all("community_posts").toString().contains("Book swap"));
    }
}
