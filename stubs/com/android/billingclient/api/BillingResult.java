/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;

  BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
