/*
 * Tests CDFacebookGlue under Robolectric: login through Facebook's login activity, the session
 * kept in the activity's private preferences, resume, requests, logout and join requests. A login
 * result reaches the glue in two steps. finishLogin returns the result to CDAndroidBoot, then
 * replays the onActivityResult that boot passed to the engine onto the glue with the same
 * arguments. setUp clears EngineCalls after onCreate, so each test sees only the deliveries its
 * own calls cause.
 */
package com.dorralio.herderd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dorralio.stubs.ShadowCDAndroidNativeCalls.Call;
import com.facebook.android.Facebook;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CDFacebookGlueTest
{
    private CDAndroidBoot boot;
    private CDFacebookGlue glue;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        boot = Robolectric.buildActivity(CDAndroidBoot.class).create().get();
        glue = new CDFacebookGlue();
        glue.onCreate(boot, null, "1234");
        // The glue keeps the session in this preferences file under fb_access_token and
        // fb_access_expires, which the tests read and write directly.
        prefs = boot.getPreferences(Activity.MODE_PRIVATE);
        EngineCalls.clear();
    }

    private boolean loginShown()
    {
        // Peeking leaves the started activity queued, so finishLogin can still take it.
        ShadowActivity.IntentForResult login = shadowOf(boot).peekNextStartedActivityForResult();
        return login != null && Facebook.LOGIN_ACTION.equals(login.intent.getAction());
    }

    /** Ends the login screen: Android hands the result to CDAndroidBoot, and the engine hands it on to the glue. */
    private void finishLogin(int resultCode, Intent data)
    {
        // Taking the next started activity removes the login intent, so each finishLogin answers
        // exactly one authorize.
        shadowOf(boot).receiveResult(shadowOf(boot).getNextStartedActivityForResult().intent, resultCode, data);
        List<Call> results = EngineCalls.named(null, "onActivityResult");
        List<Object> args = results.get(results.size() - 1).args;
        // The newest onActivityResult the engine received is replayed on the glue, with its four
        // arguments cast back to their types.
        glue.onActivityResult((Activity) args.get(0), (Integer) args.get(1), (Integer) args.get(2), (Intent) args.get(3));
    }

    private void logIn(String token)
    {
        glue.authorize();
        // An expires_in of "3600" yields a stored expiry after the current time, as the first test
        // checks.
        finishLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", token).putExtra("expires_in", "3600"));
    }

    @Test
    public void loginResultReachesTheEngineAndTheGlueDeliversAndStoresTheSession()
    {
        // A cancelled login delivers code 4 with true, an error extra delivers code 6 with the
        // error text, and RESULT_FIRST_USER delivers code 5.
        glue.authorize();
        finishLogin(Activity.RESULT_CANCELED, null);
        glue.authorize();
        finishLogin(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        glue.authorize();
        finishLogin(Activity.RESULT_FIRST_USER, null);
        assertEquals(Arrays.asList(4, true), EngineCalls.delivered().get(0));
        assertEquals(Arrays.asList(6, "access_denied"), EngineCalls.delivered().get(1));
        assertEquals(5, EngineCalls.delivered().get(2).get(0));

        EngineCalls.clear();
        logIn("token-1");
        // A successful login delivers the token under 1, the stored expiry under 2 and true under
        // 3, and writes both token and expiry to preferences.
        long expires = prefs.getLong("fb_access_expires", 0);
        assertTrue(expires > System.currentTimeMillis());
        assertEquals(Arrays.asList(Arrays.asList(1, "token-1"), Arrays.asList(2, expires), Arrays.asList(3, true)), EngineCalls.delivered());
        assertEquals("token-1", prefs.getString("fb_access_token", null));
    }

    @Test
    public void storedSessionLogsInWithoutTheScreenUntilItExpires()
    {
        long expires = System.currentTimeMillis() + 60000;
        // commit writes synchronously, so authorize sees the stored session at once.
        prefs.edit().putString("fb_access_token", "stored").putLong("fb_access_expires", expires).commit();
        glue.authorize();
        // An unexpired stored session logs in without starting the login activity and delivers the
        // same three codes as a fresh login.
        assertFalse(loginShown());
        assertEquals(Arrays.asList(Arrays.asList(1, "stored"), Arrays.asList(2, expires), Arrays.asList(3, true)), EngineCalls.delivered());

        // Moving the stored expiry into the past makes authorize show the login screen again.
        prefs.edit().putLong("fb_access_expires", System.currentTimeMillis() - 1000).commit();
        glue.authorize();
        assertTrue(loginShown());
    }

    @Test
    public void resumeDeliversAValidSessionAgain()
    {
        // With no session, onResume delivers nothing; with one, it delivers the token and expiry,
        // but not code 3.
        glue.onResume();
        assertEquals(Arrays.asList(), EngineCalls.delivered());
        logIn("token-2");
        EngineCalls.clear();
        glue.onResume();
        assertEquals(Arrays.asList(Arrays.asList(1, "token-2"), Arrays.asList(2, prefs.getLong("fb_access_expires", 0))), EngineCalls.delivered());
    }

    @Test
    public void requestsReturnWhatTheServiceAnswers() throws Exception
    {
        // Without a session, a request returns JSON with an error field instead of throwing.
        assertFalse(glue.isSessionValid());
        assertTrue(new JSONObject(glue.request("me")).has("error"));

        logIn("token-3");
        assertTrue(glue.isSessionValid());
        // Once logged in, the answer echoes the path, and a POST also echoes its method and
        // parameters.
        assertEquals("me", new JSONObject(glue.request("me")).getString("path"));
        Bundle params = new Bundle();
        params.putString("message", "hello");
        JSONObject posted = new JSONObject(glue.request("me/feed", params, "POST"));
        assertEquals("POST", posted.getString("method"));
        assertEquals("hello", posted.getJSONObject("params").getString("message"));
    }

    @Test
    public void logoutForgetsTheStoredSession() throws Exception
    {
        logIn("token-4");
        // logout returns the string "true" and removes both stored keys, so the next authorize
        // shows the login screen.
        assertEquals("true", glue.logout());
        assertNull(prefs.getString("fb_access_token", null));
        assertFalse(prefs.contains("fb_access_expires"));
        glue.authorize();
        assertTrue(loginShown());
    }

    @Test
    public void joinRequestIsSentOnlyWithASession()
    {
        // Without a session, the join request is answered with code 6 instead of being sent.
        glue.joinRequestDialog("Join my herd", "42");
        assertEquals(6, EngineCalls.delivered().get(0).get(0));

        logIn("token-5");
        EngineCalls.clear();
        glue.joinRequestDialog("Join my herd", "42");
        // With a session, the only delivery is code 7 with true.
        assertEquals(Arrays.asList(Arrays.asList(7, true)), EngineCalls.delivered());
    }
}
