package com.garberen.android;

import android.os.Looper;

import apistandin.ApiServer;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.CreateTokenRequest;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the API stand-in: each test gets a fresh server, seeded from
 * stubs/seed.json, on a free loopback port, with the app's endpoint setting pointed at it and no
 * session.
 */
public abstract class ServerTest {
    protected ApiServer server;

    static {
        // Retrofit hands its callbacks to the main thread, as on a phone, only where it finds
        // Android's VM; it is told so while it sets itself up, and nothing else is.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Before
    public void startServer() {
        server = new ApiServer().start(0);
        // AppPreferences keeps the first test's preferences, so an earlier test's session comes
        // back here: signing it out opens the signed-out start, which is no part of this test.
        Application.getInstance().logout();
        shadowOf(Application.getInstance()).getNextStartedActivity();
        Application.getInstance().setEndpoint(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs the seed's main resident (or the given account) in, as the sign-in screen does.
     */
    protected void signIn() throws Exception {
        signInAs("resident@example.com", "password");
    }

    protected void signInAs(String email, String password) throws Exception {
        final JSONObject[] session = new JSONObject[1];
        new CreateTokenRequest(email, password, new ApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                session[0] = response;
            }

            @Override
            public void onFailure(Integer status, String message, ApiRequest request, JSONObject response) {
                throw new AssertionError(message);
            }
        }).send();
        waitFor(() -> session[0] != null);
        Application.getInstance().setSession(session[0]);
    }

    /**
     * Runs the main looper until the condition holds (responses arrive on other threads and are
     * delivered through it), failing after ten seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
