/*
 * Runs SaveFile's save through PluginBridge, answers the create-document screen the way the system
 * would, and checks the written bytes, the resolved Uri and both rejection paths. A file Uri in a
 * JUnit temporary folder stands in for the place the user picks, and openOutputStream writes to
 * it.
 */
package app.solsavia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void writesTheDecodedBytesWhereTheUserPicks() throws Exception {
    PluginBridge bridge = new PluginBridge();
    // The data text has to decode to exactly the four bytes checked at the end.
    String id = bridge.send("SaveFile", "save", "{\"fileName\":\"a.bin\",\"mimeType\":\"application/pdf\",\"data\":\"AAEC/w==\"}");
    // opened() waits up to ten seconds for the picker intent.
    ShadowActivity.IntentForResult picker = bridge.opened();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("a.bin", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/pdf", picker.intent.getType());
    // The file is created empty first, so the Uri points at something that already exists.
    File file = folder.newFile("a.bin");
    bridge.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    JSONObject reply = bridge.reply(id, 0);
    assertEquals(Uri.fromFile(file).toString(), reply.getJSONObject("data").getString("uri"));
    assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void rejectsWithoutDataOrWhenCancelled() throws Exception {
    PluginBridge bridge = new PluginBridge();
    // With no data the call rejects straight away, since save returns before it starts any screen.
    assertEquals("No file data.", bridge.call("SaveFile", "save", "{\"fileName\":\"a.txt\"}").getJSONObject("error").getString("message"));
    String id = bridge.send("SaveFile", "save", "{\"fileName\":\"a.txt\",\"data\":\"aGk=\"}");
    // A cancel with no result intent takes the same path as a null Uri.
    bridge.answer(bridge.opened(), Activity.RESULT_CANCELED, null);
    JSONObject reply = bridge.reply(id, 0);
    assertFalse(reply.getBoolean("success"));
    assertEquals("Save cancelled.", reply.getJSONObject("error").getString("message"));
  }
}
