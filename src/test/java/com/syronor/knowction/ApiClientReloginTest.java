/*
 * Checks how ApiClient recovers from an expired session against the stub server. setUp registers a
 * user, expires every session and stores the user id. Each test then stores a token secret and
 * makes one user request. With the right secret the request goes through after a fresh login and
 * login_state becomes true. With a wrong one the callback reports a single error, login_state is
 * cleared and the login screen is opened.
 */
package com.syronor.knowction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientReloginTest {

    private static final String PHONE = "13800000001";

    private Application app;
    private StubServer server;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        server.user(PHONE).nickname = "小明";
        // Every session is rejected, so the first request always has to log in again.
        server.expireSessions();
        CommonUtils.putPrefString(app, UserPrefKeys.userId, PHONE);
    }

    private void fetchUser() throws Exception {
        ApiClient client = ApiClient.getInstance(app);
        client.enqueue(client.createService(UserApi.class).getUserByUsername(PHONE), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                // The nickname is read from data.user.nickname; a reply of any other shape throws
                // inside the callback.
                results.add(result.getData().getAsJsonObject("user").get("nickname").getAsString());
            }

            @Override
            public void onError(String errorMsg) {
                results.add("error");
            }
        });
        // This returns once either callback has added its entry.
        TestServer.waitFor(() -> !results.isEmpty());
    }

    @Test
    public void expiredSessionLogsInAgainWithTheStoredSecretAndRetries() throws Exception {
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(PHONE).secret);

        fetchUser();

        assertEquals("小明", results.get(0));
        // The default is false, so a missing key fails the check.
        assertTrue(PrefUtils.getBoolean(app, "login_state", false));
    }

    @Test
    public void failedReloginReportsTheErrorOnceAndOpensTheLoginScreen() throws Exception {
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, "wrong");
        PrefUtils.putBoolean(app, "login_state", true);

        fetchUser();
        // After the first result, the sleep and an immediately true waitFor give a late second
        // callback a chance to land. A count of one then shows the error was reported only once.
        Thread.sleep(300);
        TestServer.waitFor(() -> true);

        assertEquals(1, results.size());
        assertEquals("error", results.get(0));
        // The default is true, so only a stored false passes.
        assertFalse(PrefUtils.getBoolean(app, "login_state", true));
        assertEquals("com.syronor.knowction.module.userLogin.presenter.NewLoginActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
