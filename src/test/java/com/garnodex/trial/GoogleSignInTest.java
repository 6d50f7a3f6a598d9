/*
 * Checks native Google sign-in: the page asks through the NolloraAuth bridge, the activity gets an
 * account from Play services, and the backend exchange ends with a session cookie and a
 * __nolloraGoogleAuthDone call to the page. On this host Play services are unavailable, so a
 * sign-in result is injected: the activity's own result launcher, found by reflection, is launched
 * and then answered with a success intent carrying the account.
 */
package com.garnodex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class GoogleSignInTest extends AppTest {

    /**
     * An empty second argument means success with no error reason.
     */
    private static final String DONE_OK = "__nolloraGoogleAuthDone(true,'')";

    @Test
    public void withoutPlayServicesThePageIsToldWhy() throws Exception {
        startApp(null);
        page("NolloraAuth", "startGoogleSignIn");
        // The page gets a play_services reason with a code, and a toast tells the user what to do.
        assertTrue(lastJs(), lastJs().contains("__nolloraGoogleAuthDone(false,'play_services_9')"));
        assertEquals("Google Play Services unavailable — update Play Services and retry",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountFromPlayServicesSignsInOnTheBackend() throws Exception {
        startApp(null);
        // Seeds a csrf_token cookie on the API origin before the exchange.
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE + "/", "csrf_token=c5rf");
        signInResult("{\"id\":\"g-1\",\"email\":\"cleo@example.org\",\"displayName\":\"Cléo\"}");
        waitFor(() -> DONE_OK.equals(jsCall()));
        // Success opens the discover page and puts an access_token cookie on the API origin.
        assertEquals(BuildConfig.API_BASE + "/ui/g/discover", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.API_BASE).contains("access_token="));
    }

    @Test
    public void accountWithoutEmailFails() throws Exception {
        startApp(null);
        // An account JSON with only an id has no email, so the exchange is not tried and no_email
        // is reported.
        signInResult("{\"id\":\"g-3\"}");
        waitFor(() -> lastJs() != null);
        assertEquals("__nolloraGoogleAuthDone(false,'no_email')", jsCall());
    }

    /** The page's callback as the app last called it. */
    private String jsCall() {
        String js = lastJs();
        // Takes the text from the last __nollora name up to the ;}catch that ends the call, so
        // try{__nolloraGoogleAuthDone(true,'');}catch... yields just
        // __nolloraGoogleAuthDone(true,'').
        return js == null ? null : js.substring(js.lastIndexOf("__nollora"), js.indexOf(";}catch"));
    }

    /** Hands the activity a sign-in result as Play services returns it, for the account given as JSON. */
    @SuppressWarnings("unchecked")
    private void signInResult(String accountJson) throws Exception {
        // Play services' own JSON form of an account, read by GoogleSignInAccount's parser.
        GoogleSignInAccount account = GoogleSignInAccount.zab(accountJson.substring(0, accountJson.length() - 1)
                + ",\"obfuscatedIdentifier\":\"o-1\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[]}");
        Field field = MainActivity.class.getDeclaredField("googleSignInLauncher");
        field.setAccessible(true);
        Intent request = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        ((ActivityResultLauncher<Intent>) field.get(activity)).launch(request);
        // The account and a success status go under the extra keys Play services uses for a
        // sign-in result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }
}
