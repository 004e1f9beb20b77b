/*
 * Drives the scanner screen end to end under Robolectric. Scanner.scan goes through PluginBridge,
 * the test builds DocumentCaptureActivity from the intent that was started, and handBack returns
 * the screen's result to the plugin. The camera is the stub whose only picture is the file named
 * by "camera.picture"; page() draws that file, and the property is cleared after each test. The
 * tests cover a page captured without any shutter press and then warped, a denied camera
 * permission, clamping of the page limit, and pages that survive recreation together with a
 * confirm before closing.
 */
package app.solsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void clearCamera() {
    System.clearProperty("camera.picture");
  }

  /** A light page, slightly turned, on a dark desk. */
  private File page(Bitmap.CompressFormat format) throws Exception {
    // 480 wide by 640 tall; the outline uses the same corners as the shapes in ScannerRulesTest.
    Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(40, 40, 40));
    Path outline = new Path();
    outline.moveTo(90, 110);
    outline.lineTo(380, 90);
    outline.lineTo(410, 540);
    outline.lineTo(70, 560);
    outline.close();
    Paint paint = new Paint();
    paint.setColor(Color.rgb(235, 235, 235));
    canvas.drawPath(outline, paint);
    File file = folder.newFile("page." + format.name().toLowerCase());
    try (FileOutputStream stream = new FileOutputStream(file)) {
      // PNG ignores the quality value of 95, while JPEG uses it.
      bitmap.compress(format, 95, stream);
    }
    return file;
  }

  /**
   * Searches the view tree depth-first for the first Button whose text matches exactly, and
   * returns null if there is none; a translated label can only be found when the scan passed that
   * translation.
   */
  private static Button button(View view, String text) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = button(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static Button button(Activity activity, String text) {
    return button(activity.getWindow().getDecorView(), text);
  }

  /**
   * The screen must already be finishing; its result code and intent then reach MainActivity as an
   * activity result, which the plugin's callback handles.
   */
  private static void handBack(PluginBridge bridge, ShadowActivity.IntentForResult started, Activity screen) {
    assertTrue(screen.isFinishing());
    bridge.answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  @Test
  public void capturesAHeldPageWarpsItAndHandsItBack() throws Exception {
    System.setProperty("camera.picture", page(Bitmap.CompressFormat.PNG).getAbsolutePath());
    // With the permission granted, the screen can start the camera without asking.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    PluginBridge bridge = new PluginBridge();
    // "strings" turns "Finish scan" into "Fertig", so the finish button is looked up by its
    // translated text.
    String id = bridge.send("Scanner", "scan", "{\"limit\":2,\"strings\":{\"Finish scan\":\"Fertig\"}}");
    ShadowActivity.IntentForResult started = bridge.opened();
    // Robolectric does not start the opened activity by itself, so the test builds it from the
    // intent that carries the extras.
    DocumentCaptureActivity screen = Robolectric.buildActivity(DocumentCaptureActivity.class, started.intent).setup().get();
    long end = System.currentTimeMillis() + 30_000;
    // Polls for up to 30 seconds: idleFor moves the main looper's clock 100 ms so delayed tasks
    // come due, and the sleep lets other threads run.
    while (!button(screen, "Fertig").isShown() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    button(screen, "Fertig").performClick();
    handBack(bridge, started, screen);
    JSONArray pages = bridge.reply(id, 0).getJSONObject("data").getJSONArray("pages");
    // One page comes back, even though the limit allowed two.
    assertEquals(1, pages.length());
    Bitmap saved = BitmapFactory.decodeFile(pages.getString(0));
    // The drawn sides measure about 291 and 341 across and 450 and 451 down, so the width must
    // fall between 315 and 345 and the height near 450.
    assertEquals(330, saved.getWidth(), 15);
    assertEquals(450, saved.getHeight(), 15);
  }

  @Test
  public void deniedCameraPermissionRejectsTheScan() throws Exception {
    PluginBridge bridge = new PluginBridge();
    String id = bridge.send("Scanner", "scan", "{}");
    ShadowActivity.IntentForResult started = bridge.opened();
    DocumentCaptureActivity screen = Robolectric.buildActivity(DocumentCaptureActivity.class, started.intent).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // Robolectric shows no permission dialog, so the test delivers the denial itself using the
    // recorded request code.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    handBack(bridge, started, screen);
    JSONObject reply = bridge.reply(id, 0);
    assertFalse(reply.getBoolean("success"));
    // The screen's error extra becomes the rejection message, because the result is not RESULT_OK.
    assertEquals("Camera permission is required to scan. You can import photos instead.", reply.getJSONObject("error").getString("message"));
  }

  @Test
  public void clampsTheLimit() throws Exception {
    Field limit = DocumentCaptureActivity.class.getDeclaredField("limit");
    limit.setAccessible(true);
    Intent none = new Intent(RuntimeEnvironment.getApplication(), DocumentCaptureActivity.class);
    // No extra gives 30, 0 rises to 1 and 50 falls to 30, so the limit stays within 1 to 30 and
    // defaults to 30.
    assertEquals(30, limit.get(Robolectric.buildActivity(DocumentCaptureActivity.class, none).setup().get()));
    assertEquals(1, limit.get(Robolectric.buildActivity(DocumentCaptureActivity.class, new Intent(none).putExtra("limit", 0)).setup().get()));
    assertEquals(30, limit.get(Robolectric.buildActivity(DocumentCaptureActivity.class, new Intent(none).putExtra("limit", 50)).setup().get()));
  }

  @Test
  public void pagesSurviveRecreationAndCloseAsksFirst() throws Exception {
    File shot = page(Bitmap.CompressFormat.JPEG);
    System.setProperty("camera.picture", shot.getAbsolutePath());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Bundle saved = new Bundle();
    // A saved state that lists one page already on disk, as if the screen had captured it before.
    saved.putStringArrayList("paths", new ArrayList<>(java.util.List.of(shot.getAbsolutePath())));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentCaptureActivity.class);
    // setup(saved) feeds the bundle into creation, and recreate() then saves and restores the
    // state once more, so the page has to survive both passes.
    ActivityController<DocumentCaptureActivity> controller = Robolectric.buildActivity(DocumentCaptureActivity.class, intent).setup(saved);
    controller.recreate();
    DocumentCaptureActivity screen = controller.get();
    // Recreating the screen leaves the page file in place.
    assertTrue(shot.exists());
    button(screen, "Close").performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    // With a page present, Close asks first instead of finishing.
    assertFalse(screen.isFinishing());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // No strings were passed, so the button keeps its English label.
    button(screen, "Finish scan").performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The result lists exactly the restored path and nothing captured after it.
    assertEquals(java.util.List.of(shot.getAbsolutePath()), shadowOf(screen).getResultIntent().getStringArrayListExtra("pages"));
  }
}
