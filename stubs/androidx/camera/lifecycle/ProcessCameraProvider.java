/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names. Bound analyses get a luminance frame of that picture every
 * 100 ms on the main looper's clock, and captures write it as a JPEG. With no readable picture
 * the camera is unavailable: getInstance's future fails.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.nio.ByteBuffer;

public final class ProcessCameraProvider {
  private final File picture;
  private final Handler main = new Handler(Looper.getMainLooper());
  private ImageAnalysis analysis;
  private ImageCapture capture;

  private ProcessCameraProvider(File picture) {
    this.picture = picture;
  }

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    SettableFuture<ProcessCameraProvider> future = SettableFuture.create();
    File picture = new File(System.getProperty("camera.picture", ""));
    if (picture.isFile() && picture.canRead()) future.set(new ProcessCameraProvider(picture));
    else future.setException(new IllegalStateException("No camera picture: set camera.picture"));
    return future;
  }

  public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
      if (useCase instanceof ImageCapture) {
        capture = (ImageCapture) useCase;
        capture.setSource(this::picture);
      }
    }
    if (analysis != null) main.postDelayed(this::frame, 100);
  }

  public void unbindAll() {
    main.removeCallbacksAndMessages(null);
    if (capture != null) capture.setSource(null);
    analysis = null;
    capture = null;
  }

  /** Decodes the picture, scaled down to fit within the given size. */
  private Bitmap picture(Size fit) throws Exception {
    Bitmap source = BitmapFactory.decodeFile(picture.getAbsolutePath());
    if (source == null) throw new IllegalStateException("Unreadable camera picture");
    double scale = Math.min(1.0, Math.min((double) fit.getWidth() / source.getWidth(), (double) fit.getHeight() / source.getHeight()));
    if (scale >= 1.0) return source;
    Bitmap scaled = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale), true);
    source.recycle();
    return scaled;
  }

  private void frame() {
    ImageAnalysis current = analysis;
    if (current == null || current.getAnalyzerExecutor() == null) return;
    try {
      Bitmap bitmap = picture(current.getTargetResolution());
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      bitmap.recycle();
      ByteBuffer luminance = ByteBuffer.allocateDirect(width * height);
      for (int pixel : pixels) {
        int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
        luminance.put((byte) ((299 * r + 587 * g + 114 * b) / 1000));
      }
      luminance.rewind();
      current.getAnalyzerExecutor().execute(() -> current.getAnalyzer().analyze(new Frame(luminance, width, height)));
    } catch (Exception ignored) {
      // A frame that cannot be made is dropped, as a camera drops frames.
    }
    main.postDelayed(this::frame, 100);
  }

  private static final class Frame implements ImageProxy {
    private final ByteBuffer buffer;
    private final int width, height;

    Frame(ByteBuffer buffer, int width, int height) {
      this.buffer = buffer;
      this.width = width;
      this.height = height;
    }

    @Override public PlaneProxy[] getPlanes() {
      return new PlaneProxy[] {new PlaneProxy() {
        @Override public ByteBuffer getBuffer() { return buffer; }
        @Override public int getRowStride() { return width; }
        @Override public int getPixelStride() { return 1; }
      }};
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public void close() {}
  }
}
