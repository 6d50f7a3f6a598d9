/*
 * Connects a WebView page to the Play BillingClient for subscriptions. Page-facing calls
 * (queryProductsForJs, launchOffer, launchSubscription, restorePurchases) create or reconnect the
 * client when needed and park their request in the pending fields; onBillingSetupFinished and the
 * product-details callback later resume it. Product details are cached in productCache and sent to
 * the page as JSON. Purchases from the listener, from restore or from the startup retry go through
 * handlePurchase to one background thread. That thread POSTs each purchase to the server's verify
 * endpoint with the access token from the WebView cookie, then acknowledges it on HTTP 200. Every
 * result reaches the page through notifyJs or evalProductsJs, which run the script on the main
 * thread.
 */
package com.garnodex.trial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play Billing (store flavor) — bridge JS ↔ BillingClient.
 */
public final class NolloraBillingClient implements PurchasesUpdatedListener {

  private static final String TAG = "NolloraBilling";

  /**
   * Product ids; every one listed in SUBS_IDS is requested in a single query as type SUBS.
   */
  public static final String PLUS_MONTHLY = "nollora_plus_monthly";
  public static final String PLUS_YEARLY = "nollora_plus_yearly";
  public static final String PRO_MONTHLY = "nollora_pro_monthly";
  public static final String PRO_YEARLY = "nollora_pro_yearly";

  public static final String PLUS = "nollora_plus";
  public static final String PRO = "nollora_pro";

  /** Subscription product ids queried from Play and accepted for launch. */
  public static final List<String> SUBS_IDS = Arrays.asList(
      PLUS,
      PLUS_MONTHLY,
      PLUS_YEARLY,
      PRO,
      PRO_MONTHLY,
      PRO_YEARLY);

  /**
   * Used to build the client, to launch the purchase flow and to supply the package name sent for
   * verification.
   */
  private final Activity activity;
  /**
   * All WebView script calls and resumed launches are posted here, so they run on the main looper
   * whatever thread the billing callback used.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so verification requests run one at a time in submission order and stay off the
   * main thread, where Android rejects network calls.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor();
  /**
   * Keyed by product id and replaced completely after each successful query; it is guarded by
   * synchronizing on itself because billing callbacks and page calls both read it.
   */
  private final Map<String, ProductDetails> productCache = new HashMap<>();

  /**
   * May be null; both push paths then drop their output, so results produced before setWebView are
   * lost.
   */
  private WebView webView;
  private BillingClient billingClient;
  /**
   * True only from a successful setup until a failure, a disconnect or end(); volatile because
   * billing callbacks set it.
   */
  private volatile boolean ready = false;
  /**
   * Set when a restore is requested before the client is ready; the next successful setup consumes
   * it.
   */
  private volatile boolean pendingRestore = false;
  /**
   * Asks the next completed query, or a setup or query failure, to push one product list or status
   * to the page.
   */
  private volatile boolean pendingProductsToJs = false;
  /**
   * Holds at most one parked launch; a newer request overwrites an older one.
   */
  private String pendingLaunchProductId;
  private String pendingLaunchOfferToken;

  /**
   * A build-time flag; when it is false, each public entry point reports "disabled" or
   * "billing_disabled" and never touches Play.
   */
  public static boolean isEnabled() {
    return BuildConfig.BILLING_ENABLED;
  }

  public NolloraBillingClient(Activity activity) {
    this.activity = activity;
  }

  public void setWebView(WebView wv) {
    this.webView = wv;
  }

  /**
   * Builds the client only once; later calls just reconnect when it is not ready. The builder
   * needs pending-purchase support enabled for one-time products, and auto reconnection lets the
   * library restore a dropped service on its own.
   */
  public void start() {
    if (!isEnabled()) {
      Log.i(TAG, "BILLING_ENABLED=false — skip BillingClient");
      return;
    }
    if (billingClient != null) {
      if (!ready) connect();
      return;
    }
    PendingPurchasesParams pending = PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .build();
    billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(pending)
        .enableAutoServiceReconnection()
        .build();
    connect();
  }

  /**
   * On OK, marks the client ready, refreshes products, re-verifies unacknowledged purchases and
   * runs any deferred restore.
   */
  private void connect() {
    if (billingClient == null) return;
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          ready = true;
          Log.i(TAG, "BillingClient ready");
          queryProductDetails();
          retryUnacknowledgedPurchases();
          // A parked launch takes precedence, and the restore flag stays set for a later
          // successful setup.
          if (pendingRestore && pendingLaunchProductId == null) {
            pendingRestore = false;
            restorePurchases();
          }
        } else {
          // A waiting product request gets status "error", and the page always gets
          // "billing_setup_failed:<code>"; a parked launch is not cleared here.
          ready = false;
          Log.w(TAG, "setup failed code=" + result.getResponseCode() + " " + result.getDebugMessage());
          if (pendingProductsToJs) {
            pendingProductsToJs = false;
            pushStatusToJs("error");
          }
          notifyJs(false, "billing_setup_failed:" + result.getResponseCode());
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Only clears ready; the next page call that needs the client calls connect() again.
        ready = false;
        Log.w(TAG, "Billing service disconnected");
      }
    });
  }

  /**
   * Dropping the client makes the next start() build a new one; shutdownNow also stops queued
   * verifications and interrupts a running one. Failures during teardown are ignored.
   */
  public void end() {
    ready = false;
    try {
      if (billingClient != null) {
        billingClient.endConnection();
      }
    } catch (Exception ignored) {}
    billingClient = null;
    try {
      exec.shutdownNow();
    } catch (Exception ignored) {}
  }

  /**
   * Returns silently when the client is not ready. Otherwise it requests every id in SUBS_IDS in
   * one call and handles products, pushes and parked launches in the callback.
   */
  private void queryProductDetails() {
    if (billingClient == null || !ready) return;
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : SUBS_IDS) {
      products.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(id)
              .setProductType(BillingClient.ProductType.SUBS)
              .build());
    }
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(products)
        .build();
    billingClient.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
      // On failure a waiting product request gets "error", and a parked launch fails as
      // "product_unavailable:<id>".
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        Log.w(TAG, "queryProductDetails code=" + billingResult.getResponseCode());
        if (pendingProductsToJs) {
          pendingProductsToJs = false;
          pushStatusToJs("error");
        }
        failPendingLaunch("product_unavailable");
        return;
      }
      // Clearing before refilling removes products the store no longer returns; ids the store
      // could not fetch are only logged.
      synchronized (productCache) {
        productCache.clear();
        List<ProductDetails> list = queryResult != null ? queryResult.getProductDetailsList() : null;
        if (list != null) {
          for (ProductDetails pd : list) {
            productCache.put(pd.getProductId(), pd);
          }
        }
      }
      if (queryResult != null
          && queryResult.getUnfetchedProductList() != null
          && !queryResult.getUnfetchedProductList().isEmpty()) {
        Log.w(TAG, "unfetchedProducts=" + queryResult.getUnfetchedProductList().size());
      }
      Log.i(TAG, "productDetails cached=" + productCache.size());
      if (pendingProductsToJs) {
        pendingProductsToJs = false;
        pushProductsToJs();
      }
      // The pending fields are cleared before resuming. An id still missing after a fresh query
      // fails directly instead of going back to launchOffer, whose cache miss would start yet
      // another query.
      if (pendingLaunchProductId != null) {
        String pid = pendingLaunchProductId;
        String offerToken = pendingLaunchOfferToken;
        pendingLaunchProductId = null;
        pendingLaunchOfferToken = null;
        boolean known;
        synchronized (productCache) {
          known = productCache.containsKey(pid);
        }
        if (known) {
          mainHandler.post(() -> launchOffer(pid, offerToken));
        } else {
          notifyJs(false, "product_unavailable:" + pid);
        }
      }
    });
  }

  /**
   * With code "product_unavailable" and pid "nollora_pro", the page receives false with
   * "product_unavailable:nollora_pro".
   */
  private void failPendingLaunch(String code) {
    if (pendingLaunchProductId != null) {
      String pid = pendingLaunchProductId;
      pendingLaunchProductId = null;
      pendingLaunchOfferToken = null;
      notifyJs(false, code + ":" + pid);
    }
  }

  /**
   * Sets the flag before choosing a path, so a client that starts, reconnects or is already ready
   * each ends in a push once the query or setup finishes. The query always covers SUBS_IDS.
   */
  public void queryProductsForJs(String idsCsv) {
    if (!isEnabled()) {
      pushStatusToJs("disabled");
      return;
    }
    pendingProductsToJs = true;
    if (billingClient == null) {
      start();
      return;
    }
    if (!ready) {
      connect();
      return;
    }
    queryProductDetails();
  }

  /**
   * Sends {"status": status, "entries": []}; callers use "disabled" and "error".
   */
  private void pushStatusToJs(String status) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("status", status);
      payload.put("entries", new JSONArray());
      evalProductsJs(payload);
    } catch (Exception e) {
      Log.w(TAG, "pushStatusToJs: " + e.getMessage());
    }
  }

  /**
   * Walks SUBS_IDS in order, so rows follow that list and not the HashMap's order. It writes one
   * row per subscription offer. Status is "empty" when no offers exist, even if products were
   * fetched, and any exception becomes status "error".
   */
  private void pushProductsToJs() {
    try {
      JSONArray entries = new JSONArray();
      JSONArray fetchedProductIds = new JSONArray();
      List<ProductDetails> products;
      synchronized (productCache) {
        products = new ArrayList<>(productCache.values());
      }
      for (String productId : SUBS_IDS) {
        ProductDetails pd = null;
        for (ProductDetails candidate : products) {
          if (productId.equals(candidate.getProductId())) {
            pd = candidate;
            break;
          }
        }
        // Products the store did not return are left out of both fetchedProductIds and entries.
        if (pd == null) continue;
        fetchedProductIds.put(productId);
        List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        if (offers == null) continue;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
          JSONObject row = new JSONObject();
          row.put("productId", pd.getProductId());
          row.put("productName", pd.getName());
          row.put("productTitle", pd.getTitle());
          row.put("basePlanId", offer.getBasePlanId());
          // A base plan with no extra offer has no offer id; JSONObject.NULL keeps the key present
          // as JSON null.
          row.put("offerId", offer.getOfferId() != null ? offer.getOfferId() : JSONObject.NULL);
          row.put("offerToken", offer.getOfferToken());
          JSONArray offerTags = new JSONArray();
          if (offer.getOfferTags() != null) {
            for (String tag : offer.getOfferTags()) {
              offerTags.put(tag);
            }
          }
          row.put("offerTags", offerTags);
          JSONArray pricingPhases = new JSONArray();
          String formattedPrice = "";
          String billingPeriod = "";
          List<ProductDetails.PricingPhase> phases = null;
          if (offer.getPricingPhases() != null) {
            phases = offer.getPricingPhases().getPricingPhaseList();
          }
          if (phases != null && !phases.isEmpty()) {
            for (ProductDetails.PricingPhase phase : phases) {
              JSONObject phaseObj = new JSONObject();
              phaseObj.put("formattedPrice", phase.getFormattedPrice());
              phaseObj.put("billingPeriod", phase.getBillingPeriod());
              phaseObj.put("priceAmountMicros", phase.getPriceAmountMicros());
              phaseObj.put("priceCurrencyCode", phase.getPriceCurrencyCode());
              phaseObj.put("billingCycleCount", phase.getBillingCycleCount());
              phaseObj.put("recurrenceMode", phase.getRecurrenceMode());
              pricingPhases.put(phaseObj);
            }
            // The last phase is the recurring price after any intro phases. For example, phases of
            // a free P1W trial and then 4.99 per P1M give the row 4.99's formatted price and
            // "P1M".
            ProductDetails.PricingPhase last = phases.get(phases.size() - 1);
            formattedPrice = last.getFormattedPrice();
            billingPeriod = last.getBillingPeriod();
          }
          row.put("formattedPrice", formattedPrice);
          row.put("billingPeriod", billingPeriod);
          row.put("pricingPhases", pricingPhases);
          entries.put(row);
        }
      }
      JSONObject payload = new JSONObject();
      payload.put("status", entries.length() > 0 ? "ok" : "empty");
      payload.put("fetchedProductIds", fetchedProductIds);
      payload.put("entries", entries);
      evalProductsJs(payload);
    } catch (Exception e) {
      Log.w(TAG, "pushProductsToJs: " + e.getMessage());
      pushStatusToJs("error");
    }
  }

  /**
   * JSONObject.quote turns the serialized payload into a JavaScript string literal, so the page
   * callback receives JSON text to parse. The && guard makes a missing callback a no-op.
   */
  private void evalProductsJs(JSONObject payload) {
    final String js =
        "window.__nolloraProductDetails&&window.__nolloraProductDetails(" +
        JSONObject.quote(payload.toString()) +
        ");";
    mainHandler.post(() -> {
      if (webView == null) return;
      try {
        webView.evaluateJavascript(js, null);
      } catch (Exception ignored) {}
    });
  }

  /**
   * With no offer token, this succeeds only for products that have exactly one offer.
   */
  public void launchSubscription(String productId) {
    launchOffer(productId, null);
  }

  /**
   * Trims both inputs, and a null id becomes "", which fails as "unknown_product". When the client
   * is not ready, the request is parked and started or reconnected, and queryProductDetails
   * resumes it after setup. On a cache miss it is parked and the products are queried again.
   */
  public void launchOffer(String productId, String requestedOfferToken) {
    if (!isEnabled()) {
      notifyJs(false, "billing_disabled");
      return;
    }
    String normalizedProductId = productId == null ? "" : productId.trim();
    final String normalizedOfferToken = requestedOfferToken == null ? null : requestedOfferToken.trim();
    if (!SUBS_IDS.contains(normalizedProductId)) {
      notifyJs(false, "unknown_product");
      return;
    }
    if (billingClient == null || !ready) {
      pendingLaunchProductId = normalizedProductId;
      pendingLaunchOfferToken = normalizedOfferToken;
      if (billingClient == null) start();
      else connect();
      return;
    }
    ProductDetails pd;
    synchronized (productCache) {
      pd = productCache.get(normalizedProductId);
    }
    if (pd == null) {
      pendingLaunchProductId = normalizedProductId;
      pendingLaunchOfferToken = normalizedOfferToken;
      queryProductDetails();
      return;
    }
    launchWithDetails(pd, normalizedOfferToken);
  }

  /**
   * A requested token must exactly match one of the product's offer tokens. With no token, the
   * product must have exactly one offer. A non-OK launch code is reported here; the purchase
   * outcome itself arrives in onPurchasesUpdated.
   */
  private void launchWithDetails(ProductDetails pd, String requestedOfferToken) {
    if (billingClient == null) {
      notifyJs(false, "billing_not_ready");
      return;
    }
    List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
    if (offers == null || offers.isEmpty()) {
      notifyJs(false, "offer_unavailable:" + pd.getProductId());
      return;
    }
    String offerToken = null;
    if (requestedOfferToken != null && !requestedOfferToken.isEmpty()) {
      for (ProductDetails.SubscriptionOfferDetails offer : offers) {
        if (requestedOfferToken.equals(offer.getOfferToken())) {
          offerToken = offer.getOfferToken();
          break;
        }
      }
      // An unmatched token reports "offer_unavailable" and also triggers a product refresh pushed
      // to the page, so the page receives the current tokens.
      if (offerToken == null) {
        notifyJs(false, "offer_unavailable:" + pd.getProductId());
        pendingProductsToJs = true;
        queryProductDetails();
        return;
      }
    } else {
      // For example, a base plan plus a trial offer makes two offers, so a call with no token
      // fails as "offer_required:<id>".
      if (offers.size() != 1) {
        notifyJs(false, "offer_required:" + pd.getProductId());
        return;
      }
      offerToken = offers.get(0).getOfferToken();
    }
    BillingFlowParams.ProductDetailsParams detailsParams =
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
            .setOfferToken(offerToken)
            .build();
    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Arrays.asList(detailsParams))
        .build();
    BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      notifyJs(false, "launch_failed:" + result.getResponseCode());
    }
  }

  /**
   * Queries the subscriptions the account owns and sends each through handlePurchase for
   * verification; an empty result reports "no_purchases". It is deferred through pendingRestore
   * until the client is ready.
   */
  public void restorePurchases() {
    if (!isEnabled()) {
      notifyJs(false, "billing_disabled");
      return;
    }
    if (billingClient == null) {
      pendingRestore = true;
      start();
      return;
    }
    if (!ready) {
      pendingRestore = true;
      connect();
      return;
    }
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        (result, purchases) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyJs(false, "restore_failed:" + result.getResponseCode());
            return;
          }
          if (purchases == null || purchases.isEmpty()) {
            notifyJs(false, "no_purchases");
            return;
          }
          for (Purchase purchase : purchases) {
            handlePurchase(purchase);
          }
        });
  }

  /**
   * Cancellation maps to "user_canceled", other non-OK codes to "purchase_error:<code>", and an
   * empty list to "empty_purchases".
   */
  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    int code = result.getResponseCode();
    if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      notifyJs(false, "user_canceled");
      return;
    }
    if (code != BillingClient.BillingResponseCode.OK) {
      notifyJs(false, "purchase_error:" + code);
      return;
    }
    if (purchases == null || purchases.isEmpty()) {
      notifyJs(false, "empty_purchases");
      return;
    }
    for (Purchase purchase : purchases) {
      handlePurchase(purchase);
    }
  }

  /**
   * Runs after each successful setup. Purchased but unacknowledged subscriptions are verified
   * again in silent mode, so failures are logged and not shown to the page.
   */
  private void retryUnacknowledgedPurchases() {
    if (billingClient == null || !ready) return;
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        (result, purchases) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
          if (purchases == null) return;
          for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (purchase.isAcknowledged()) continue;
            Log.i(TAG, "retry verify for un-acknowledged purchase");
            handlePurchase(purchase, true);
          }
        });
  }

  private void handlePurchase(Purchase purchase) {
    handlePurchase(purchase, false);
  }

  /**
   * Only PURCHASED continues; PENDING is reported and other states are dropped. Only the first
   * product id is sent, and all values are captured before handing off to the executor.
   */
  private void handlePurchase(Purchase purchase, boolean silentRetry) {
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        notifyJs(false, "pending");
      }
      return;
    }
    final List<String> productIds = purchase.getProducts();
    if (productIds == null || productIds.isEmpty()) {
      notifyJs(false, "missing_product_id");
      return;
    }
    final String productId = productIds.get(0);
    final String purchaseToken = purchase.getPurchaseToken();
    final String orderId = purchase.getOrderId();
    final String packageName = activity.getPackageName();
    exec.execute(() -> postVerify(productId, purchaseToken, orderId, packageName, purchase, silentRetry));
  }

  /** Sends the purchase to the server for verification, then acknowledges it on success. */
  private void postVerify(
      String productId,
      String purchaseToken,
      String orderId,
      String packageName,
      Purchase purchase,
      boolean silentRetry) {
    HttpURLConnection conn = null;
    try {
      // The access token comes from the WebView cookie for the API base; the whole cookie string
      // is also forwarded as the Cookie header.
      CookieManager cm = CookieManager.getInstance();
      String cookies = cm.getCookie(apiBase() + "/");
      String accessToken = extractAccessToken(cookies);
      if (accessToken == null) {
        if (!silentRetry) notifyJs(false, "not_authenticated");
        return;
      }
      // Sends package_name, product_id and purchase_token as JSON; order_id is left out when null
      // or empty.
      JSONObject body = new JSONObject();
      body.put("package_name", packageName);
      body.put("product_id", productId);
      body.put("purchase_token", purchaseToken);
      if (orderId != null && !orderId.isEmpty()) {
        body.put("order_id", orderId);
      }
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      URL url = new URL(apiBase() + "/api/billing/play/verify");
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      // Connect and read each time out after 20 seconds, and a timeout ends in the catch branch as
      // "verify_error".
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      conn.setRequestProperty("Authorization", "Bearer " + accessToken);
      if (cookies != null) {
        conn.setRequestProperty("Cookie", cookies);
      }
      try (OutputStream os = conn.getOutputStream()) {
        os.write(payload);
      }
      int code = conn.getResponseCode();
      // Codes of 400 or more are read from the error stream, because the input stream throws for
      // them.
      String text = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      // Only exactly 200 counts as verified, so other 2xx and 3xx codes take the error branch.
      if (code == 200) {
        // Acknowledgement is skipped for purchases already acknowledged; its result is only
        // logged, and the page is told "verified:<id>" whatever it returns.
        if (!purchase.isAcknowledged() && billingClient != null) {
          AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(purchaseToken)
              .build();
          billingClient.acknowledgePurchase(ackParams, ackResult ->
              Log.i(TAG, "client ack code=" + ackResult.getResponseCode()));
        }
        notifyJs(true, "verified:" + productId);
      } else {
        // When the body is JSON with "detail", that field replaces the text; for example, 409 with
        // {"detail":"x"} reports "verify_409:x".
        try {
          JSONObject err = new JSONObject(text);
          if (err.has("detail")) text = String.valueOf(err.get("detail"));
        } catch (Exception ignored) {}
        Log.w(TAG, "verify HTTP " + code + " " + text);
        if (!silentRetry) {
          notifyJs(false, "verify_" + code + ":" + text);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "verify post failed", e);
      if (!silentRetry) notifyJs(false, "verify_error:" + e.getMessage());
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Escapes the message for a single-quoted JavaScript literal. Backslashes are doubled first, so
   * the backslashes added before quotes are not doubled again, and line breaks become spaces. The
   * script's try/catch keeps page errors out of the WebView.
   */
  private void notifyJs(boolean ok, String message) {
    final String safe = (message == null ? "" : message)
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", " ")
        .replace("\r", " ");
    final String js =
        "try{if(window.__nolloraBillingResult)window.__nolloraBillingResult(" +
        (ok ? "true" : "false") +
        ",'" + safe + "');}catch(e){}";
    mainHandler.post(() -> {
      if (webView == null) return;
      try {
        webView.evaluateJavascript(js, null);
      } catch (Exception e) {
        Log.w(TAG, "notifyJs: " + e.getMessage());
      }
    });
  }

  private static String apiBase() {
    return BuildConfig.API_BASE;
  }

  /**
   * The first non-empty access_token value wins. For example, "a=1; access_token=abc" gives "abc",
   * while a bare "access_token=" is skipped and the scan goes on.
   */
  private static String extractAccessToken(String cookieHeader) {
    if (cookieHeader == null || cookieHeader.isEmpty()) return null;
    for (String part : cookieHeader.split(";")) {
      String p = part.trim();
      if (p.startsWith("access_token=") && p.length() > "access_token=".length()) {
        return p.substring("access_token=".length());
      }
    }
    return null;
  }

  /**
   * Joins lines without separators. A null stream or a read failure gives "", which postVerify
   * then reports as an empty message.
   */
  private static String readStream(InputStream in) {
    if (in == null) return "";
    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }
}
