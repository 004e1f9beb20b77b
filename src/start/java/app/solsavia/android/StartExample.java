/*
 * Start example: builds MainActivity under Robolectric, posts one plugin call to the bridge the way
 * the web page's JavaScript does, and prints the reply and the intent of any screen the call opens.
 * Run: mvn -q test -Dtest=StartExample -Dplugin=ProAccess -Dmethod=status -Doptions='{}'
 */
package app.solsavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before a message is posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // The fields match what the page's JavaScript posts, with plugin, method and options read
        // from system properties; the options text must parse as a JSON object or this line
        // throws.
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", "1")
            .put("pluginId", System.getProperty("plugin", "ProAccess"))
            .put("methodName", System.getProperty("method", "status"))
            .put("options", new JSONObject(System.getProperty("options", "{}")));
        shadow.getLastEvaluatedJavascript();
        ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Polls for up to ten seconds and stops at the first reply or the first started screen,
        // whichever comes first.
        long end = System.currentTimeMillis() + 10000;
        String reply = null;
        Intent opened = null;
        while (reply == null && opened == null && System.currentTimeMillis() < end) {
            // The sleep lets work on other threads move on, and idle() then runs whatever has been
            // queued on the main looper, where reply scripts get evaluated.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadow.getLastEvaluatedJavascript();
            // A reply is told apart from other scripts, such as listener events, by the callback
            // id "1" that the message above set.
            if (script != null && script.contains("\"callbackId\":\"1\"")) {
                reply = script;
            }
            // getNextStartedActivity takes the intent off Robolectric's list, so each opened
            // screen is reported once.
            opened = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("reply: " + reply);
        // When a call opens a screen, its reply usually waits on that screen's result, so only the
        // intent and its extras get printed.
        if (opened != null) {
            System.out.println("opened: " + opened + " extras: " + opened.getExtras());
        }
    }
}
