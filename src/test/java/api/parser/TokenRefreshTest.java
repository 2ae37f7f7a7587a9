/*
 * Checks token renewal through the app's query service. A session stored with an expired access
 * token must be renewed before a cache query runs. A second renewal, using the refresh token that
 * was already spent, must fail and empty the access token. The stub server and the signed-in
 * profile come from the RemoteSyncTest and QueryTest helpers, so the profile starts out with
 * tokens the server really issued.
 */
package api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.UserProfile;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.SignInTest;
import com.velnefen.velnefen.fragments.QueryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored session whose access token has expired is renewed with its refresh token before the call goes out. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheQueryRuns() throws Exception {
        MainApplication app = RemoteSyncTest.serve();
        QueryTest.launchSignedIn();
        UserProfile profile = app.waitForUserProfile();
        String refreshToken = profile.getRefreshToken();

        // As stored by an earlier run whose access token has since expired (the client reloads the profile's tokens)
        app.getDownloadManager().clearSession();
        profile.setAccessToken("expired-token");
        profile.setRefreshToken(refreshToken);
        // A refreshBefore one minute in the past marks the saved access token as due for renewal.
        profile.setRefreshBefore(System.currentTimeMillis() - 60000);
        profile.save(app.getDatabase());
        // checkSession must still report a session, built from the faked profile rather than from
        // the one held in memory.
        assertTrue(app.getDownloadManager().checkSession());

        Query refresh = new Query(QueryType.RefreshCache);
        refresh.setCacheCodes("GC1A005");
        app.getService().startQuery(refresh);
        SignInTest.waitForQueries();
        assertNotNull(SignInTest.events(), Geocache.findByGcCode(app.getDatabase(), "GC1A005"));
        // The same profile object is checked without reloading it. Its new access token, new
        // refresh token and future deadline show that the renewal ran and was stored back.
        assertNotEquals("expired-token", profile.getAccessToken());
        assertNotEquals(refreshToken, profile.getRefreshToken());
        assertTrue(profile.getRefreshBefore() > System.currentTimeMillis());

        // A refresh token the server no longer knows (used above) ends the session
        app.getDownloadManager().clearSession();
        profile.setAccessToken("expired-token");
        profile.setRefreshToken(refreshToken);
        profile.setRefreshBefore(System.currentTimeMillis() - 60000);
        profile.save(app.getDatabase());
        refresh.setCacheCodes("GC1A006");
        app.getService().startQuery(refresh);
        SignInTest.waitForQueries();
        // No cache is stored and the access token is left empty, which is how the ended session
        // shows.
        assertEquals(null, Geocache.findByGcCode(app.getDatabase(), "GC1A006"));
        assertEquals("", profile.getAccessToken());
    }
}
