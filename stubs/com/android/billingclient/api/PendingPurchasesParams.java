/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
