/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One analysis frame; the stand-in's frames hold a single luminance plane. */
public interface ImageProxy extends AutoCloseable {
  PlaneProxy[] getPlanes();

  int getWidth();

  int getHeight();

  @Override
  void close();

  interface PlaneProxy {
    ByteBuffer getBuffer();

    int getRowStride();

    int getPixelStride();
  }
}
