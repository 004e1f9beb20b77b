/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
  public ImageCaptureException(String message, Throwable cause) {
    super(message, cause);
  }
}
