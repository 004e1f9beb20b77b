/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
