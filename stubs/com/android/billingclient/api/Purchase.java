/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A receipt as Play hands it: its JSON text and the signature over it. */
public class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject parsed;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.parsed = new JSONObject(originalJson);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray list = parsed.optJSONArray("productIds");
    if (list != null) for (int i = 0; i < list.length(); i++) products.add(list.optString(i));
    else if (parsed.has("productId")) products.add(parsed.optString("productId"));
    return products;
  }

  /** The JSON's purchaseState: 0 purchased, 4 pending, anything else unspecified. */
  public int getPurchaseState() {
    switch (parsed.optInt("purchaseState", 1)) {
      case 0: return PurchaseState.PURCHASED;
      case 4: return PurchaseState.PENDING;
      default: return PurchaseState.UNSPECIFIED_STATE;
    }
  }

  public String getPurchaseToken() {
    return parsed.optString("purchaseToken", parsed.optString("token"));
  }

  public boolean isAcknowledged() {
    return parsed.optBoolean("acknowledged", false);
  }

  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }
}
