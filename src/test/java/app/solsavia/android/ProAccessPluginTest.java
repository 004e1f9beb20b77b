/*
 * Drives the ProAccess plugin through PluginBridge the way the page does, covering the local
 * trial, feature checks, review-token form, and billing. The "billing.products" system property
 * gives the test billing client its product and price. TestPlay's held list and completePurchase
 * stand for what the account owns and for Play finishing a purchase. Both the property and the
 * list are static, so clearBilling resets them after every test to keep one test from seeing
 * another's billing state.
 */
package app.solsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProAccessPluginTest {
  /**
   * JUnit makes a new instance for each test method, so each test gets its own activity and
   * bridge.
   */
  private final PluginBridge bridge = new PluginBridge();

  @After
  public void clearBilling() {
    System.clearProperty("billing.products");
    TestPlay.held().clear();
  }

  /**
   * Fails the test unless the reply is an error, then returns the error's message.
   */
  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject reply = bridge.call("ProAccess", method, options);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  @Test
  public void localCallsAnswerFromTheTrialAndSendChanged() throws Exception {
    // The listener is added first so that the "changed" event sent by clearReview reaches it;
    // events come back under this call's id.
    String listener = bridge.send("ProAccess", "addListener", "{\"eventName\":\"changed\"}");
    JSONObject status = data("status", "{}");
    assertTrue(status.getBoolean("pro"));
    assertFalse(status.getBoolean("owned"));
    // A fresh start has a trial running with more than zero and at most one day (86,400,000 ms)
    // left.
    assertTrue(status.getLong("remainingMs") > 0 && status.getLong("remainingMs") <= 86_400_000L);
    assertTrue(data("authorize", "{\"feature\":\"batch\"}").getBoolean("pro"));
    assertFalse(data("clearReview", "{}").getBoolean("review"));
    assertFalse(bridge.reply(listener, 0).getJSONObject("data").getBoolean("review"));
  }

  @Test
  public void authorizeRefusesUnknownFeaturesAndAnEndedTrial() throws Exception {
    assertEquals("Unknown Pro feature.", error(bridge.call("ProAccess", "authorize", "{\"feature\":\"print\"}")));
    // Ends the trial by writing 0 into the stored "remaining" value; commit() writes at once, so
    // the next call reads it.
    bridge.activity.getSharedPreferences("solsavia-pro-access-v1", Context.MODE_PRIVATE).edit().putLong("remaining", 0).commit();
    JSONObject reply = bridge.call("ProAccess", "authorize", "{\"feature\":\"batch\"}");
    assertEquals("PRO_REQUIRED", error(reply));
    // The refusal carries "PRO_REQUIRED" as both its message and its code.
    assertEquals("PRO_REQUIRED", reply.getJSONObject("error").getString("code"));
    assertFalse(data("status", "{}").getBoolean("pro"));
  }

  @Test
  public void refusesReviewTokensOfTheWrongForm() throws Exception {
    String longToken = "r1." + "A".repeat(100);
    for (String token : new String[] {"", "r2.AAAA", "r1.AA.AA", "r1.AAAA", longToken}) {
      // The token doubles as the assertion message, so a failure names the form that got through;
      // only the rejection text is checked, not the reason.
      assertEquals(token, "Invalid review access token.", error(bridge.call("ProAccess", "activateReview", "{\"token\":\"" + token + "\"}")));
    }
    assertFalse(data("status", "{}").getBoolean("review"));
  }

  @Test
  public void refreshRestoreAndPurchaseGoThroughBilling() throws Exception {
    String listener = bridge.send("ProAccess", "addListener", "{\"eventName\":\"changed\"}");
    // The test billing client now offers the unlock product at €4.99.
    System.setProperty("billing.products", "solsavia_pro_unlock=€4.99");
    assertEquals("€4.99", data("refresh", "{}").getString("price"));
    assertEquals("€4.99", bridge.reply(listener, 0).getJSONObject("data").getString("price"));
    assertFalse(data("restore", "{}").getBoolean("owned"));
    // Waits for the listener's second event before the purchase part starts.
    bridge.reply(listener, 1);

    String first = openPurchase();
    // A second purchase is sent while the first one is still open.
    String second = bridge.send("ProAccess", "purchase", "{}");
    Thread.sleep(300);
    assertEquals("A purchase is already open.", error(bridge.reply(second, 0)));
    // The first call still resolves, not rejects, and reports cancelled with nothing owned.
    JSONObject cancelled = bridge.reply(first, 0).getJSONObject("data");
    assertTrue(cancelled.getBoolean("cancelled"));
    assertFalse(cancelled.getBoolean("owned"));
  }

  /** Sends a purchase and runs the main thread until its purchase screen is open. */
  private String openPurchase() throws Exception {
    String id = bridge.send("ProAccess", "purchase", "{}");
    // purchaseCall is private, so reflection reads it; it becomes non-null once the plugin holds
    // the call as its open purchase.
    Field open = ProAccessPlugin.class.getDeclaredField("purchaseCall");
    open.setAccessible(true);
    while (open.get(plugin()) == null) bridge.step();
    return id;
  }

  private ProAccessPlugin plugin() {
    // getInstance() gives the plugin object itself, which TestPlay.completePurchase takes as the
    // purchases listener.
    return (ProAccessPlugin) bridge.activity.getBridge().getPlugin("ProAccess").getInstance();
  }

  @Test
  public void withoutAProductRefreshSaysSoAndPurchaseRejects() throws Exception {
    // With no product configured, refresh still succeeds but comes back with an empty price and
    // the message, and purchase rejects with that same text.
    JSONObject refresh = data("refresh", "{}");
    assertEquals("", refresh.getString("price"));
    assertEquals("Pro purchase unavailable. Try again online from Google Play.", refresh.getString("billingMessage"));
    assertEquals("Pro purchase unavailable. Try again online from Google Play.", error(bridge.call("ProAccess", "purchase", "{}")));
  }

  @Test
  public void aPurchaseWhoseSignatureFailsUnlocksNothing() throws Exception {
    // The purchase names the right product and package and is in state 0, but its signature does
    // not verify.
    Purchase forged = new Purchase(new JSONObject().put("productId", "solsavia_pro_unlock").put("purchaseState", 0)
      .put("packageName", "app.solsavia.android").put("purchaseToken", "token-1").toString(), "AAAA");
    TestPlay.held().add(forged);
    // Even though the account holds it, restore does not report it as owned.
    assertFalse(data("restore", "{}").getBoolean("owned"));
    System.setProperty("billing.products", "solsavia_pro_unlock=€4.99");
    String id = openPurchase();
    // Play delivering the forged purchase makes the open call reject, and status still shows it as
    // not owned.
    TestPlay.completePurchase(plugin(), forged);
    assertEquals("Purchase verification failed.", error(bridge.reply(id, 0)));
    assertFalse(data("status", "{}").getBoolean("owned"));
  }
}
