/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It connects at once, holds no purchases (unpaid) unless a test adds one to HELD, lists only the
 * products that the system property "billing.products" names as "id=price,...", and its purchase
 * screen always ends as cancelled by the user.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
  /** The purchases this account holds; empty outside tests. */
  static final List<Purchase> HELD = new ArrayList<>();

  private final PurchasesUpdatedListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener state) {
    main.post(() -> {
      ready = true;
      state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
    // The product type in the params is ignored: every purchase in HELD comes back, whereas the
    // real client returns only purchases of the queried type.
    main.post(() -> response.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(HELD)));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener response) {
    List<ProductDetails> found = new ArrayList<>();
    for (String entry : System.getProperty("billing.products", "").split(",")) {
      String[] pair = entry.split("=", 2);
      for (QueryProductDetailsParams.Product product : params.products) {
        if (pair.length == 2 && pair[0].trim().equals(product.productId)) {
          found.add(new ProductDetails(product.productId, pair[1].trim()));
        }
      }
    }
    main.post(() -> response.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
    return new BillingResult(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener response) {
    // Reports OK but changes nothing, so a later query still shows the purchase unacknowledged,
    // unlike Play, which records the acknowledgement.
    main.post(() -> response.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      // Builds even when no listener was set, unlike the real builder, which throws.
      return new BillingClient(listener);
    }
  }

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_ALREADY_OWNED = 7;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";

    private ProductType() {}
  }
}
