/*
 * Starts the Capacitor bridge with three app plugins registered. It also pads the root content so
 * the web view stays clear of system bars, display cutouts and the on-screen keyboard.
 */
package app.solsavia.android;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register Capacitor plugins before super.onCreate.
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(ScannerPlugin.class);
        registerPlugin(ProAccessPlugin.class);

        super.onCreate(savedInstanceState);

        View content = findViewById(android.R.id.content);

        // Pad the content for system bars, display cutouts and the keyboard so it
        // isn't drawn under notches, nav bar, or IME.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the bar and keyboard insets, not their sum: a
            // 48px nav bar with an 800px keyboard open gives 800px of padding.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Returning CONSUMED stops these insets from reaching child views, so they do not pad
            // a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Light status bar appearance makes the status icons dark so they show against a light
        // background.
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(true);
        // This asks for an inset pass so the listener runs even if insets were dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(content);
    }
}
