/*
 * Exercises the billing bridge that the page calls, on a host where Play billing setup fails, and
 * the purchase path that verifies each purchase with the backend. Page calls go through
 * AppTest.page, and results come back as __nolloraBillingResult and __nolloraProductDetails
 * scripts, which jsUntil waits for. Purchases are injected by calling the client's
 * onPurchasesUpdated directly, reached by reflection on MainActivity's billing field. The backend
 * stub records each verified purchase under the signed-in email.
 */
package com.garnodex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class BillingTest extends AppTest {

    /**
     * The result each setup-dependent request is expected to end with on this host.
     */
    private static final String SETUP_FAILED = "__nolloraBillingResult(false,'billing_setup_failed:3')";

    @Test
    public void productsForThePageOnAHostWithoutPlay() throws Exception {
        startApp(null);
        // isEnabled reports the build flag.
        assertEquals(BuildConfig.BILLING_ENABLED, page("NolloraBilling", "isEnabled"));
        page("NolloraBilling", "queryProducts", "nollora_plus,nollora_pro");
        List<String> js = jsUntil(SETUP_FAILED);
        // Once setup has failed, the product query answers with an error status and an empty
        // entries list.
        assertTrue(js.toString(), js.stream().anyMatch(call ->
                call.contains("__nolloraProductDetails(\"{\\\"status\\\":\\\"error\\\",\\\"entries\\\":[]}\")")));
    }

    @Test
    public void subscribeRefusesUnknownProductAndWaitsForSetupForKnownOne() throws Exception {
        startApp(null);
        // An unknown product is refused at once, while the known yearly product is accepted
        // despite the spaces around its id and only then fails at setup.
        page("NolloraBilling", "launchSubscription", "nollora_gold");
        jsUntil("__nolloraBillingResult(false,'unknown_product')");
        page("NolloraBilling", "launchOffer", " nollora_pro_yearly ", "offer-token");
        jsUntil(SETUP_FAILED);
    }

    @Test
    public void restoreKeptPendingWhenSetupFails() throws Exception {
        startApp(null);
        page("NolloraBilling", "restorePurchases");
        jsUntil(SETUP_FAILED);
        // The restore request stays flagged as pending after setup fails.
        assertTrue((Boolean) field("pendingRestore").get(billing()));
    }

    @Test
    public void purchaseVerifiedWithTheSessionOrRefused() throws Exception {
        startApp(null);
        // No session cookie yet, so verification is refused as not_authenticated.
        purchased(purchase("nollora_pro_monthly", 1));
        jsUntil("__nolloraBillingResult(false,'not_authenticated')");

        // Sign-in puts the session cookie in the WebView, and the backend then records the token
        // and order id from the purchase.
        String email = signInOnPage("eve@example.org");
        purchased(purchase("nollora_pro_monthly", 1));
        jsUntil("__nolloraBillingResult(true,'verified:nollora_pro_monthly')");
        JSONObject recorded = backend().purchasesOf(email).get(0);
        assertEquals("tok-nollora_pro_monthly", recorded.getString("purchase_token"));
        assertEquals("GPA.1", recorded.getString("order_id"));

        // The backend rejects an unknown product with a 400 and the reason is passed to the page.
        purchased(purchase("nollora_gold", 1));
        jsUntil("__nolloraBillingResult(false,'verify_400:unknown_product')");
        // Purchase state 4 is reported as pending.
        purchased(purchase("nollora_plus", 4));
        jsUntil("__nolloraBillingResult(false,'pending')");
        // A canceled result with a null purchase list becomes user_canceled.
        billing().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        jsUntil("__nolloraBillingResult(false,'user_canceled')");
    }

    /** A purchase as Play reports it; state 1 is purchased, 4 pending in Play's JSON. */
    private static Purchase purchase(String product, int state) throws Exception {
        // The token is tok- plus the product id, so the backend record can be checked against the
        // product.
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", product)
                .put("purchaseToken", "tok-" + product).put("purchaseState", state)
                .put("acknowledged", false).toString(), "signature");
    }

    private void purchased(Purchase purchase) throws Exception {
        billing().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
    }

    private NolloraBillingClient billing() throws Exception {
        // Reflection is used because the billing client is a private field of the activity.
        Field f = MainActivity.class.getDeclaredField("billing");
        f.setAccessible(true);
        return (NolloraBillingClient) f.get(activity);
    }

    private static Field field(String name) throws Exception {
        Field f = NolloraBillingClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
