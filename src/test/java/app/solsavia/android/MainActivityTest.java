/*
 * Starts MainActivity under Robolectric, checks that the bridge has the Scanner, SaveFile and
 * ProAccess plugins, and then checks how the content view pads itself for system bars and the
 * keyboard.
 */
package app.solsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithThePluginsAndPadsForBarsAndKeyboard() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    for (String name : new String[] {"Scanner", "SaveFile", "ProAccess"}) assertNotNull(name, bridge.getPlugin(name));

    View content = activity.findViewById(android.R.id.content);
    // Bars take 50 px at the top and 48 px at the bottom, and the keyboard takes 800 px at the
    // bottom.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
      .build();
    ViewCompat.dispatchApplyWindowInsets(content, insets);
    assertEquals(50, content.getPaddingTop());
    // A bottom of 800, rather than 48 or 848, shows that the keyboard inset replaces the bar inset
    // at the bottom instead of adding to it.
    assertEquals(800, content.getPaddingBottom());
  }
}
