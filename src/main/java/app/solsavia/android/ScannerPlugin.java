/*
 * Opens the document scanner screen for the page's JavaScript and hands back the page files it
 * saved. The call's "strings" go to the screen as JSON text and its "limit" as an int extra.
 */
package app.solsavia.android;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

@CapacitorPlugin(name = "Scanner")
public class ScannerPlugin extends Plugin {
  @PluginMethod
  public void scan(PluginCall call) {
    Intent intent = new Intent(getContext(), DocumentCaptureActivity.class);
    JSObject strings = call.getObject("strings", new JSObject());
    intent.putExtra("strings", strings.toString());
    Integer limit = call.getInt("limit");
    if (limit != null) intent.putExtra("limit", limit);
    startActivityForResult(call, intent, "scanned");
  }

  @ActivityCallback
  private void scanned(PluginCall call, ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK) {
      ArrayList<String> pages = data == null ? null : data.getStringArrayListExtra("pages");
      call.resolve(pagesResult(pages));
      return;
    }
    String error = data == null ? null : data.getStringExtra("error");
    if (error != null) call.reject(error);
    else call.resolve(pagesResult(null));
  }

  private JSObject pagesResult(ArrayList<String> pages) {
    JSArray list = new JSArray();
    if (pages != null) for (String page : pages) list.put(page);
    JSObject value = new JSObject();
    value.put("pages", list);
    return value;
  }
}
