package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Test code only: what the billing stand-in's account holds, and Play finishing a purchase. */
public final class TestPlay {
  public static List<Purchase> held() {
    return BillingClient.HELD;
  }

  public static void completePurchase(PurchasesUpdatedListener listener, Purchase purchase) {
    listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
  }

  private TestPlay() {}
}
