/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/** An empty view where the camera preview would show. */
public class PreviewView extends FrameLayout {
  public enum ScaleType { FIT_CENTER }

  public enum ImplementationMode { COMPATIBLE }

  private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

  public PreviewView(Context context) {
    super(context);
  }

  public void setScaleType(ScaleType scaleType) {}

  public void setImplementationMode(ImplementationMode mode) {}

  public Preview.SurfaceProvider getSurfaceProvider() {
    return surfaceProvider;
  }
}
