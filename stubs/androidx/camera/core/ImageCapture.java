/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
  public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;

  /** Hands out the picture as the bound camera sees it; set by ProcessCameraProvider. */
  public interface Source {
    Bitmap picture(Size fit) throws Exception;
  }

  final Size targetResolution;
  Source source;

  private ImageCapture(Size targetResolution) {
    this.targetResolution = targetResolution;
  }

  public void setSource(Source source) {
    this.source = source;
  }

  /** Writes the camera's picture as a JPEG to the options' file, on the given executor. */
  public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
    executor.execute(() -> {
      try {
        if (source == null) throw new IllegalStateException("Camera is not bound.");
        Bitmap picture = source.picture(targetResolution);
        try (FileOutputStream stream = new FileOutputStream(options.file)) {
          if (!picture.compress(Bitmap.CompressFormat.JPEG, 95, stream)) throw new IllegalStateException("JPEG");
        }
        picture.recycle();
        callback.onImageSaved(new OutputFileResults());
      } catch (Exception e) {
        callback.onError(new ImageCaptureException("Capture failed", e));
      }
    });
  }

  public interface OnImageSavedCallback {
    void onImageSaved(OutputFileResults results);

    void onError(ImageCaptureException error);
  }

  public static final class OutputFileResults {
  }

  public static final class OutputFileOptions {
    final File file;

    private OutputFileOptions(File file) {
      this.file = file;
    }

    public static final class Builder {
      private final File file;

      public Builder(File file) {
        this.file = file;
      }

      public OutputFileOptions build() {
        return new OutputFileOptions(file);
      }
    }
  }

  public static final class Builder {
    private Size targetResolution = new Size(1800, 2400);

    public Builder setCaptureMode(int mode) {
      return this;
    }

    public Builder setTargetResolution(Size targetResolution) {
      this.targetResolution = targetResolution;
      return this;
    }

    public ImageCapture build() {
      return new ImageCapture(targetResolution);
    }
  }
}
