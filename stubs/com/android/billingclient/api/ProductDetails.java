/*
 * Stand-in for the Play billing service (not the real library): only what ProAccessPlugin calls.
 * It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
  private final String productId;
  private final List<OneTimePurchaseOfferDetails> offers;

  ProductDetails(String productId, String formattedPrice) {
    this.productId = productId;
    this.offers = Collections.singletonList(new OneTimePurchaseOfferDetails(formattedPrice, productId + ":buy"));
  }

  public String getProductId() {
    return productId;
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    return offers;
  }

  /** The one permanent "buy" option: no offer id, rental or preorder. */
  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final String offerToken;

    OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
      this.formattedPrice = formattedPrice;
      this.offerToken = offerToken;
    }

    public String getPurchaseOptionId() {
      return "buy";
    }

    public String getOfferId() {
      return null;
    }

    public Object getRentalDetails() {
      return null;
    }

    public Object getPreorderDetails() {
      return null;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getOfferToken() {
      return offerToken;
    }
  }
}
