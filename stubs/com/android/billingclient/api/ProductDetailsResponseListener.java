/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
