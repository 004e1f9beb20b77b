package app.solsavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Sends plugin calls to MainActivity's bridge as the page's JavaScript does and reads the replies. */
final class PluginBridge {
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  private final ShadowWebView web = shadowOf(activity.getBridge().getWebView());
  private final List<JSONObject> replies = new ArrayList<>();
  private int ids;

  String send(String plugin, String method, String options) throws Exception {
    String id = Integer.toString(++ids);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** The first reply to the call, or later ones for a listener: `index` counts from 0. */
  JSONObject reply(String id, int index) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      List<JSONObject> found = new ArrayList<>();
      for (JSONObject reply : replies) if (reply.getString("callbackId").equals(id)) found.add(reply);
      if (found.size() > index) return found.get(index);
      step();
    }
    throw new AssertionError("no reply " + index + " to call " + id);
  }

  /** Runs one main-thread task that is due, or waits a little for the plugin thread. */
  void step() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    String before = web.getLastEvaluatedJavascript();
    if (main.isIdle()) Thread.sleep(10);
    else main.runOneTask();
    String script = web.getLastEvaluatedJavascript();
    if (script != before && script.startsWith("window.Capacitor.fromNative(")) {
      replies.add(new JSONObject(script.substring(28, script.length() - 1)));
    }
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return reply(send(plugin, method, options), 0);
  }

  /** Waits for the screen that a call opens. */
  ShadowActivity.IntentForResult opened() throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null) return started;
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    throw new AssertionError("no screen opened");
  }

  /** Hands the opened screen's result back as the system would. */
  void answer(ShadowActivity.IntentForResult started, int code, Intent data) {
    shadowOf(activity).receiveResult(started.intent, code, data);
  }
}
