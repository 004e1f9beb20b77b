/*
 * Decides whether Pro features are unlocked in a Capacitor app on Android. There are three
 * sources: a stored Play Billing receipt, a signed review token and a persisted trial countdown.
 * Every answer to JavaScript is built by snapshot(), which verifies the receipt and token again on
 * each call. Billing work goes through connect(), which queues actions until the client is ready.
 * It then runs queryPurchases, optionally queryProduct, and grant. Results of the purchase screen
 * arrive later in onPurchasesUpdated, which settles the single open purchaseCall. State changes
 * are pushed to JavaScript as "changed" events.
 */
package app.solsavia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "ProAccess")
public class ProAccessPlugin extends Plugin implements PurchasesUpdatedListener {
  /**
   * The only product accepted in receipts, and the one queried and bought.
   */
  public static final String PRODUCT = "solsavia_pro_unlock";
  // Public key used to verify signed review access tokens.
  private static final String REVIEW_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElVY9f3W5WFFfAELretfzsi53bSg2tgZrTqyxJrl8bMZRrqK2t26jg9PJErXZ1Tq3N9NH5/vUaKSaQbXxRD3wMg==";
  // Google Play public key used to verify purchase receipts.
  private static final String BILLING_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAllMPBhOKhApAoi1P5IXV55J+b5PFHXwm0zAE6DgCxN08UBC87kRT8ckYGvLi/IK6bJ1XES+/cy50rEsIRerFrHxpZf5p8ItPIA1s4bZKijyDIGVfzG63LCPJlZsRDcJTdO6PttvEkUkVYiGos2pdprh3fFVi26xfLaZWnDKDIqqJU88DnjkjTFP4pBjLIdd4LGamgsngfGEPgUrroAnJrIYrvarkGKUq2ZVuTly4nGf8l95rVusqEVRdlJ7jKaWOIVnkMGTcZnBeButFmFZSFcALsI1TIbLRJ7T1n7EF0oRBQfI0YbVFwBUcYlTLGkbcjU5HZ+ihdpuz32gfmBCDSwIDAQAB";
  /**
   * Replaced with a new client after a connection timeout, so callbacks must read this field
   * rather than keep their own copy.
   */
  private BillingClient billing;
  private SharedPreferences prefs;
  /**
   * The one JavaScript call waiting for a purchase-screen result. While it is set, a second
   * purchase is refused. It is cleared by onPurchasesUpdated, by a failed launch and on destroy.
   */
  private PluginCall purchaseCall;
  private boolean destroyed;
  private boolean connecting;
  /**
   * Raised on each connection attempt, timeout and disconnect, so that callbacks from an abandoned
   * attempt can see they are stale and do nothing.
   */
  private int connectionGeneration;
  private boolean purchasePending;
  private String price = "";
  private String billingMessage = "";
  /**
   * Kept in step with connectionCalls: each action is added with its call, and both lists are
   * drained together.
   */
  private final List<Runnable> connectionQueue = new ArrayList<>();
  private final List<PluginCall> connectionCalls = new ArrayList<>();
  /**
   * Runs the connection timeout on the main thread, the same thread connect() works on.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void load() {
    // The keys stored here are remaining, wall, elapsed, boot, receipt, signature and review.
    prefs = getContext().getSharedPreferences("solsavia-pro-access-v1", Context.MODE_PRIVATE);
    // Seeds the trial record when the plugin loads, so the countdown starts from that first load
    // rather than from the first status query.
    remaining();
    // Only built here; no connection starts until connect() is called.
    billing = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  /**
   * Takes three readings: the wall clock, the time since boot and the boot count. The boot count
   * is -1 where the setting is unavailable.
   */
  private synchronized long remaining() {
    long now = System.currentTimeMillis();
    long boot = SystemClock.elapsedRealtime();
    int count = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    // With no stored record, the trial starts at 86,400,000 ms, which is 24 hours. Otherwise the
    // stored readings go to TrialClock with the current ones; any missing stored field defaults to
    // the current reading.
    long value = prefs.contains("remaining")
      ? TrialClock.remaining(
        prefs.getLong("remaining", 0),
        prefs.getLong("wall", now),
        prefs.getLong("elapsed", boot),
        prefs.getInt("boot", count),
        now,
        boot,
        count
      )
      : 86_400_000L;
    // Writes the result and the current readings back on every call, so the next call measures
    // only from now. The stored wall time never moves backwards because of the max.
    prefs.edit()
      .putLong("remaining", value)
      .putLong("wall", Math.max(now, prefs.getLong("wall", now)))
      .putLong("elapsed", boot)
      .putInt("boot", count)
      .commit();
    return value;
  }

  /**
   * A token has the form "r1.<signature>", with the signature in URL-safe Base64. The signed text
   * is built from the package name, so one token works for any install of this package. An empty
   * token splits into one part and fails.
   */
  private boolean validReview(String token) {
    try {
      if (token.length() > 100) {
        return false;
      }
      String[] part = token.split("\\.");
      if (part.length != 2 || !part[0].equals("r1")) {
        return false;
      }
      String data = "solsavia-review-v1:" + getContext().getPackageName();
      return ReceiptVerifier.verify(
        Base64.decode(REVIEW_KEY, Base64.DEFAULT),
        data,
        Base64.decode(part[1], Base64.URL_SAFE),
        "SHA256withECDSA"
      );
    } catch (Exception e) {
      // This also covers Base64 that cannot be decoded.
      return false;
    }
  }

  /**
   * A receipt passes only if all of these hold: it names PRODUCT, it is in the PURCHASED state,
   * its packageName equals this app's, and the signature covers its raw JSON.
   */
  private boolean validReceipt(Purchase purchase) {
    if (BILLING_KEY.isEmpty() || !purchase.getProducts().contains(PRODUCT) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      return false;
    }
    try {
      // JSON without a packageName field throws here and ends as false.
      if (!new JSONObject(purchase.getOriginalJson()).getString("packageName").equals(getContext().getPackageName())) {
        return false;
      }
      return ReceiptVerifier.verify(
        Base64.decode(BILLING_KEY, Base64.DEFAULT),
        purchase.getOriginalJson(),
        Base64.decode(purchase.getSignature(), Base64.DEFAULT),
        "SHA1withRSA"
      );
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Rebuilds the purchase from the stored strings and verifies it again. Editing the stored
   * receipt without a matching signature therefore does not unlock Pro. Any exception counts as
   * not owned.
   */
  private boolean ownsPro() {
    try {
      return validReceipt(new Purchase(
        prefs.getString("receipt", ""),
        prefs.getString("signature", "")
      ));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Pro is true if any single source holds. For example, with the trial at 0 and no review token,
   * a valid receipt still gives pro true. Each call also writes the trial record through
   * remaining().
   */
  private synchronized JSObject snapshot() {
    long time = remaining();
    boolean review = validReview(prefs.getString("review", ""));
    boolean owned = ownsPro();
    JSObject value = new JSObject();
    value.put("owned", owned);
    value.put("review", review);
    value.put("remainingMs", time);
    value.put("pro", owned || review || time > 0);
    value.put("pending", purchasePending);
    value.put("price", price);
    value.put("productId", PRODUCT);
    value.put("verificationConfigured", !BILLING_KEY.isEmpty());
    value.put("billingMessage", billingMessage);
    return value;
  }

  private void changed() {
    // No events are sent once the plugin is destroyed.
    if (!destroyed) {
      notifyListeners("changed", snapshot());
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(snapshot());
  }

  @PluginMethod
  public void authorize(PluginCall call) {
    String feature = call.getString("feature", "");
    // Names outside this list are rejected with a plain message, distinct from the PRO_REQUIRED
    // code used for a known feature without Pro.
    if (!Arrays.asList("protect", "unlock", "watermark", "numbers", "metadata", "images", "sign_pdf", "batch", "image_target", "image_ai", "book_flatten").contains(feature)) {
      call.reject("Unknown Pro feature.");
      return;
    }
    JSObject value = snapshot();
    if (!value.optBoolean("pro")) {
      call.reject("PRO_REQUIRED", "PRO_REQUIRED");
      return;
    }
    call.resolve(value);
  }

  @PluginMethod
  public void activateReview(PluginCall call) {
    String token = call.getString("token", "").trim();
    if (!validReview(token)) {
      call.reject("Invalid review access token.");
      return;
    }
    // The token is saved only after it passes verification.
    prefs.edit().putString("review", token).commit();
    call.resolve(snapshot());
    changed();
  }

  @PluginMethod
  public void clearReview(PluginCall call) {
    prefs.edit().remove("review").commit();
    call.resolve(snapshot());
    changed();
  }

  /**
   * All of the queue and flag handling runs on the UI thread, so the lists and flags are only
   * touched from that thread.
   */
  private void connect(PluginCall call, Runnable action) {
    getActivity().runOnUiThread(() -> {
      if (destroyed) {
        call.reject("Billing unavailable.");
        return;
      }
      // Once the client is ready, the action runs at once. Actions settle their own calls.
      if (billing.isReady()) {
        action.run();
        return;
      }
      connectionQueue.add(action);
      connectionCalls.add(call);
      // A caller arriving during an attempt only joins the queue.
      if (connecting) {
        return;
      }
      connecting = true;
      int generation = ++connectionGeneration;
      // Fires after 20 seconds, and only if the same attempt is still connecting. It then rejects
      // every waiting call and ends the client, and a new client takes its place for the next
      // connect().
      handler.postDelayed(() -> {
        if (connecting && generation == connectionGeneration) {
          connecting = false;
          ++connectionGeneration;
          connectionCalls.forEach((value) -> value.reject("Google Play connection timed out. Try again online."));
          connectionQueue.clear();
          connectionCalls.clear();
          billing.endConnection();
          billing = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
        }
      }, 20_000);
      billing.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          // Ignores the result of an attempt that has already timed out, disconnected or been
          // destroyed.
          if (generation != connectionGeneration || destroyed) {
            return;
          }
          connecting = false;
          // The lists are copied and cleared before the actions run. An action that calls
          // connect() again then queues into empty lists.
          List<Runnable> actions = new ArrayList<>(connectionQueue);
          List<PluginCall> calls = new ArrayList<>(connectionCalls);
          connectionQueue.clear();
          connectionCalls.clear();
          if (result.getResponseCode() == BillingResponseCode.OK) {
            actions.forEach(Runnable::run);
            return;
          }
          // The message stays in later snapshots until a product query succeeds.
          billingMessage = "Google Play billing unavailable. Check your connection and Play account.";
          calls.forEach((value) -> value.reject(billingMessage));
          changed();
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Raising the generation makes any pending timeout and late setup result do nothing.
          connecting = false;
          ++connectionGeneration;
          connectionCalls.forEach((value) -> value.reject("Google Play billing unavailable. Check your connection and Play account."));
          connectionQueue.clear();
          connectionCalls.clear();
        }
      });
    });
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    // Resolves with a snapshot that includes the price, without opening the purchase screen.
    connect(call, () -> queryPurchases(call, () -> queryProduct(call, false)));
  }

  @PluginMethod
  public void restore(PluginCall call) {
    // Only re-checks ownership; no product query is made.
    connect(call, () -> queryPurchases(call, () -> {
      call.resolve(snapshot());
      changed();
    }));
  }

  private void queryPurchases(PluginCall call, Runnable complete) {
    billing.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      (result, purchases) -> {
        if (result.getResponseCode() != BillingResponseCode.OK) {
          call.reject("Could not check purchases. Try again online.");
          return;
        }
        // The flag is reset and then recomputed from this result alone.
        purchasePending = false;
        Purchase active = null;
        for (Purchase purchase : purchases) {
          if (!purchase.getProducts().contains(PRODUCT)) {
            continue;
          }
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            purchasePending = true;
          }
          // If several purchases are valid, the last one in the list wins.
          if (validReceipt(purchase)) {
            active = purchase;
          }
        }
        // If Play no longer returns a valid purchase, the stored receipt is erased, so ownership
        // is lost at the next successful query.
        if (active == null) {
          prefs.edit().remove("receipt").remove("signature").commit();
          complete.run();
          return;
        }
        grant(active, call, complete);
      }
    );
  }

  private void queryProduct(PluginCall call, boolean launch) {
    // With an empty billing key, a refresh still resolves, but a purchase attempt is rejected.
    if (BILLING_KEY.isEmpty()) {
      billingMessage = "Purchases are not configured in this build.";
      if (launch) {
        call.reject("Purchases are not configured in this build.");
        return;
      }
      call.resolve(snapshot());
      changed();
      return;
    }
    QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
      .setProductList(Collections.singletonList(
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(PRODUCT)
          .setProductType(BillingClient.ProductType.INAPP)
          .build()
      ))
      .build();
    billing.queryProductDetailsAsync(query, (result, details) -> {
      if (result.getResponseCode() != BillingResponseCode.OK || details.getProductDetailsList().isEmpty()) {
        price = "";
        billingMessage = "Pro purchase unavailable. Try again online from Google Play.";
        if (launch) {
          call.reject("Pro purchase unavailable. Try again online from Google Play.");
          return;
        }
        call.resolve(snapshot());
        changed();
        return;
      }
      ProductDetails product = details.getProductDetailsList().get(0);
      ProductDetails.OneTimePurchaseOfferDetails offer = null;
      List<ProductDetails.OneTimePurchaseOfferDetails> offers = product.getOneTimePurchaseOfferDetailsList();
      if (offers != null) {
        for (ProductDetails.OneTimePurchaseOfferDetails candidate : offers) {
          // Picks the plain permanent option: purchase option "buy", with no rental, no preorder
          // and no offer id.
          if ("buy".equals(candidate.getPurchaseOptionId()) && candidate.getRentalDetails() == null && candidate.getPreorderDetails() == null && (candidate.getOfferId() == null || candidate.getOfferId().isEmpty())) {
            offer = candidate;
            break;
          }
        }
      }
      if (offer == null) {
        // This rejects on both refresh and purchase paths.
        call.reject("Configure the permanent buy purchase option in Google Play.");
        return;
      }
      price = offer.getFormattedPrice();
      billingMessage = "";
      if (!launch) {
        call.resolve(snapshot());
        changed();
        return;
      }
      BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(product)
        .setOfferToken(offer.getOfferToken())
        .build();
      // Set before launching so that onPurchasesUpdated can settle this call.
      purchaseCall = call;
      getActivity().runOnUiThread(() -> {
        if (billing.launchBillingFlow(
          getActivity(),
          BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build()
        ).getResponseCode() != BillingResponseCode.OK) {
          // Cleared again so that a later purchase is not blocked.
          purchaseCall = null;
          call.reject("Unable to open Google Play purchase.");
        }
      });
    });
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    // Only one purchase screen may be open at a time.
    if (purchaseCall != null) {
      call.reject("A purchase is already open.");
      return;
    }
    connect(call, () -> queryPurchases(call, () -> {
      // Already owned: resolves without opening the purchase screen.
      if (ownsPro()) {
        call.resolve(snapshot());
        changed();
        return;
      }
      // A purchase still awaiting payment also resolves without opening a second one.
      if (purchasePending) {
        call.resolve(snapshot());
        changed();
        return;
      }
      queryProduct(call, true);
    }));
  }

  /**
   * Verifies again, stores the receipt and then acknowledges it with Play. The complete callback
   * is what settles the caller's call.
   */
  private void grant(Purchase purchase, PluginCall call, Runnable complete) {
    if (!validReceipt(purchase)) {
      call.reject("Purchase verification failed. No payment unlock was granted.");
      return;
    }
    prefs.edit().putString("receipt", purchase.getOriginalJson()).putString("signature", purchase.getSignature()).commit();
    if (purchase.isAcknowledged()) {
      complete.run();
      return;
    }
    billing.acknowledgePurchase(
      AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
      (result) -> {
        // A failed acknowledgement does not withdraw the unlock. It only sets a message, and
        // completion still runs.
        if (result.getResponseCode() != BillingResponseCode.OK) {
          billingMessage = "Purchase received. Connect again to finish confirming it with Google Play.";
        }
        complete.run();
        changed();
      }
    );
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // The call is taken and cleared first, so each result settles it at most once.
    PluginCall call = purchaseCall;
    purchaseCall = null;
    // A cancellation resolves rather than rejects, with cancelled set to true.
    if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      if (call != null) {
        JSObject value = snapshot();
        value.put("cancelled", true);
        call.resolve(value);
      }
      return;
    }
    // Re-queries so the existing purchase is stored and acknowledged.
    if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
      if (call != null) {
        queryPurchases(call, () -> {
          call.resolve(snapshot());
          changed();
        });
      }
      return;
    }
    if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
      if (call != null) {
        call.reject("Purchase was not completed. Try again from Google Play.");
      }
      return;
    }
    // The first purchase naming PRODUCT decides the outcome; others are ignored.
    for (Purchase purchase : purchases) {
      if (!purchase.getProducts().contains(PRODUCT)) {
        continue;
      }
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        purchasePending = true;
        if (call != null) {
          call.resolve(snapshot());
        }
        changed();
        return;
      }
      if (!validReceipt(purchase)) {
        if (call != null) {
          call.reject("Purchase verification failed.");
        }
        changed();
        return;
      }
      purchasePending = false;
      if (call != null) {
        grant(purchase, call, () -> {
          call.resolve(snapshot());
          changed();
        });
      } else {
        // With no waiting call, the purchase finished outside an open purchase screen. The receipt
        // is stored and acknowledged here directly, because grant needs a call to report to.
        prefs.edit().putString("receipt", purchase.getOriginalJson()).putString("signature", purchase.getSignature()).commit();
        if (!purchase.isAcknowledged()) {
          billing.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
            (ack) -> changed()
          );
        }
        changed();
      }
      return;
    }
    // Reached when the update holds no purchase of PRODUCT.
    if (call != null) {
      call.resolve(snapshot());
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Set first, so that connect() and changed() stop acting.
    destroyed = true;
    billing.endConnection();
    // Drops the pending connection timeout so it does not fire after destroy.
    handler.removeCallbacksAndMessages(null);
    connectionCalls.forEach((call) -> call.reject("App closed."));
    connectionQueue.clear();
    connectionCalls.clear();
    PluginCall call = purchaseCall;
    if (call != null) {
      call.reject("App closed. Restore purchases after reopening.");
      purchaseCall = null;
    }
  }
}
