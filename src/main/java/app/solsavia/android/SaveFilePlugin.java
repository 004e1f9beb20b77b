/*
 * Saves a file that the page hands over, Base64-encoded, where the user picks it in the system's
 * create-document screen.
 */
package app.solsavia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {
  @PluginMethod
  public void save(PluginCall call) {
    // A missing "data" option rejects before any screen opens, so the picker never appears for a
    // call that would have nothing to write.
    if (call.getString("data") == null) {
      call.reject("No file data.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The MIME type and suggested name fall back to "application/octet-stream" and "file" when the
    // call leaves them out.
    intent.setType(call.getString("mimeType", "application/octet-stream"));
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("fileName", "file"));
    // "picked" names the callback method below, and the call stays pending until that method
    // resolves or rejects it.
    startActivityForResult(call, intent, "picked");
  }

  @ActivityCallback
  private void picked(PluginCall call, ActivityResult result) {
    // A missing result intent or Uri is treated like a cancel, even when the result code is
    // RESULT_OK.
    Uri uri = result.getData() == null ? null : result.getData().getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      call.reject("Save cancelled.");
      return;
    }
    // The stream is closed even when decoding or writing throws, and any exception, such as a
    // malformed Base64 string, becomes the one "Could not save the file." rejection.
    try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri)) {
      stream.write(Base64.decode(call.getString("data"), Base64.DEFAULT));
    } catch (Exception e) {
      call.reject("Could not save the file.", e);
      return;
    }
    JSObject value = new JSObject();
    // The reply carries the chosen Uri as text.
    value.put("uri", uri.toString());
    call.resolve(value);
  }
}
