/*
 * Stand-in for the CameraX camera device (not the real library): only what
 * DocumentCaptureActivity calls. Its one view of the world is the picture file that the system
 * property "camera.picture" names; see ProcessCameraProvider.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

  final Size targetResolution;
  Executor executor;
  Analyzer analyzer;

  private ImageAnalysis(Size targetResolution) {
    this.targetResolution = targetResolution;
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public Size getTargetResolution() {
    return targetResolution;
  }

  public Executor getAnalyzerExecutor() {
    return executor;
  }

  public Analyzer getAnalyzer() {
    return analyzer;
  }

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public static final class Builder {
    private Size targetResolution = new Size(480, 640);

    public Builder setTargetResolution(Size targetResolution) {
      this.targetResolution = targetResolution;
      return this;
    }

    public Builder setBackpressureStrategy(int strategy) {
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis(targetResolution);
    }
  }
}
