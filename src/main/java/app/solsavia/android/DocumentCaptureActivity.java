/*
 * Runs a document scanner screen whose views are all built in code, with CameraX driving a
 * preview, low-resolution analysis frames and full-quality captures from the back camera. Analysis
 * frames are handled on one background executor by DocumentEdges. Their page corners, scaled to
 * the frame size, go to CaptureStability on the UI thread, and in auto mode a capture starts when
 * its countdown reaches zero. Each capture is saved as a cache JPEG, turned upright from EXIF,
 * warped to the detected page, rewritten, and shown for review, where the user scans another page,
 * retakes or finishes. The taking and reviewing flags gate every capture path, and paths is the
 * ordered page list returned as "pages".
 */
package app.solsavia.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class DocumentCaptureActivity extends AppCompatActivity {
  /**
   * One worker thread runs both frame analysis and the image-saved callback, so analyse and
   * normalise never run at the same time; it is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Absolute paths of saved page JPEGs in capture order. They are kept across recreation through
   * the saved state, handed to the caller by complete, and deleted in onDestroy otherwise.
   */
  private final ArrayList<String> paths = new ArrayList<>();
  private final CaptureStability stability = new CaptureStability();
  private PreviewView preview;
  private ImageView reviewImage;
  private Button shutter, next, add, finish, retake;
  private ImageCapture capture;
  private ProcessCameraProvider provider;
  private TextView status, count;
  private TextView question;
  private LinearLayout reviewActions;
  private Bitmap reviewBitmap;
  /**
   * Translations keyed by the English text; stays empty when the intent's JSON cannot be parsed,
   * so every label shows its key.
   */
  private JSONObject strings = new JSONObject();
  /**
   * taking runs from the start of a capture until the page is shown or the capture fails;
   * reviewing holds while a captured page is on screen; delivered tells onDestroy to keep the
   * files.
   */
  private boolean auto = true, taking = false, reviewing = false, delivered = false;
  /**
   * Becomes true once the camera is bound; takePhoto does nothing before that, and nextPage
   * re-enables the shutter only when it is set.
   */
  private boolean ready = false;
  private int limit;
  /**
   * Time of the last analysed frame; it is read and written only on the executor thread.
   */
  private long lastAnalysis;

  /**
   * optString returns the fallback for a missing key, so untranslated text appears unchanged.
   */
  private String tr(String key) {
    return strings.optString(key, key);
  }

  /**
   * Converts dp to pixels with the display density, e.g. 52 at density 2.0 gives 104.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private TextView label(String text, int sp) {
    TextView v = new TextView(this);
    v.setText(text);
    v.setTextSize(sp);
    v.setTextColor(Color.rgb(23, 36, 58));
    return v;
  }

  /**
   * Primary buttons get a filled blue shape with white text, secondary ones a pale blue shape with
   * blue text.
   */
  private Button button(String text, boolean primary) {
    Button b = new Button(this);
    b.setText(tr(text));
    b.setAllCaps(false);
    b.setTextSize(16);
    b.setMinHeight(dp(52));
    b.setTextColor(primary ? Color.WHITE : Color.rgb(31, 101, 197));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? Color.rgb(47, 128, 237) : Color.rgb(232, 242, 255));
    shape.setCornerRadius(dp(6));
    b.setBackground(shape);
    b.setPadding(dp(12), dp(6), dp(12), dp(6));
    return b;
  }

  /**
   * Adds the child as a full-width row with an 8dp gap above it.
   */
  private void fullRow(LinearLayout root, View child) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(8);
    root.addView(child, p);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    try {
      strings = new JSONObject(getIntent().getStringExtra("strings"));
    } catch (Exception ignored) {}
    // Clamps the requested page count to 1..30: a missing extra gives 30, 0 gives 1 and 50 gives
    // 30.
    limit = Math.max(1, Math.min(30, getIntent().getIntExtra("limit", 30)));
    // After recreation, such as on rotation, the pages already captured and the auto switch state
    // come back.
    if (saved != null) {
      ArrayList<String> old = saved.getStringArrayList("paths");
      if (old != null) paths.addAll(old);
      auto = saved.getBoolean("auto", true);
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(245, 248, 252));
    root.setPadding(dp(16), dp(8), dp(16), dp(12));
    setContentView(root);
    // Reapplies the base padding plus the system bar insets, so the controls do not sit under the
    // status or navigation bars.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(dp(16) + bars.left, dp(8) + bars.top, dp(16) + bars.right, dp(12) + bars.bottom);
      return insets;
    });

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = label(tr("Scan document"), 20);
    title.setTypeface(null, Typeface.BOLD);
    top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button cancel = button("Close", false);
    top.addView(cancel);
    cancel.setOnClickListener((view) -> cancel());
    root.addView(top);

    // The review image lies over the preview in the same frame and has a white background, so
    // showing it hides the live camera.
    FrameLayout stage = new FrameLayout(this);
    preview = new PreviewView(this);
    preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
    preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    stage.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    reviewImage = new ImageView(this);
    reviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    reviewImage.setBackgroundColor(Color.WHITE);
    reviewImage.setVisibility(View.GONE);
    stage.addView(reviewImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Weight 1 with zero height lets the camera stage take all the height the other rows leave.
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
    sp.topMargin = dp(12);
    root.addView(stage, sp);

    status = label(tr("Position the document inside the frame"), 18);
    status.setGravity(Gravity.CENTER);
    status.setMinHeight(dp(64));
    fullRow(root, status);

    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    Switch mode = new Switch(this);
    mode.setText(tr("Auto capture"));
    mode.setTextSize(16);
    mode.setChecked(auto);
    controls.addView(mode, new LinearLayout.LayoutParams(0, dp(48), 1));
    count = label(Integer.toString(paths.size()), 16);
    count.setContentDescription(tr("Pages"));
    controls.addView(count);
    // Visible only during review while below the limit. It goes through nextPage, the same as
    // "Scan next page".
    add = button("Add page", false);
    add.setText("+1 " + tr("Add page"));
    controls.addView(add);
    add.setVisibility(View.GONE);
    add.setOnClickListener((view) -> nextPage());
    fullRow(root, controls);

    shutter = button("Take photo", true);
    fullRow(root, shutter);
    // Stays disabled until startCamera has bound the camera.
    shutter.setEnabled(false);
    shutter.setOnClickListener((view) -> takePhoto());
    // Changing mode restarts the stability countdown. Status is only updated outside review,
    // because it is hidden during review.
    mode.setOnCheckedChangeListener((v, checked) -> {
      auto = checked;
      stability.reset();
      if (!reviewing) status.setText(tr(checked ? "Position the document inside the frame" : "Manual capture"));
    });

    reviewActions = new LinearLayout(this);
    reviewActions.setOrientation(LinearLayout.VERTICAL);
    reviewActions.setVisibility(View.GONE);
    question = label(tr("Scan another page?"), 20);
    question.setTypeface(null, Typeface.BOLD);
    fullRow(reviewActions, question);
    next = button("Scan next page", true);
    fullRow(reviewActions, next);
    next.setOnClickListener((view) -> nextPage());
    finish = button("Finish scan", false);
    fullRow(reviewActions, finish);
    finish.setOnClickListener((view) -> complete());
    retake = button("Retake", false);
    fullRow(reviewActions, retake);
    // Deletes the newest page file and returns to the camera. Removing it drops the size below
    // limit, so the limit check in nextPage passes.
    retake.setOnClickListener((view) -> {
      if (!paths.isEmpty()) new File(paths.remove(paths.size() - 1)).delete();
      nextPage();
    });
    fullRow(root, reviewActions);

    // After recreation, the last saved page is decoded again so the user lands back in review.
    if (saved != null && !paths.isEmpty()) {
      Bitmap restored = BitmapFactory.decodeFile(paths.get(paths.size() - 1));
      if (restored != null) showReview(restored);
    }

    // Back goes through cancel, so it gets the same confirmation as the Close button.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        DocumentCaptureActivity.this.cancel();
      }
    });

    // The launcher is registered inside onCreate, because activity result registration must happen
    // before the activity is started.
    ActivityResultLauncher<String> permission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      granted -> {
        if (granted) startCamera();
        else fail("Camera permission is required to scan. You can import photos instead.");
      }
    );
    // OpenCV's native code must load before any Mat is made. Without it, or without the
    // permission, the activity ends with an error for the caller.
    if (!OpenCVLoader.initLocal()) fail("Camera unavailable. Import photos instead.");
    else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
             PackageManager.PERMISSION_GRANTED) startCamera();
    else permission.launch(Manifest.permission.CAMERA);
  }

  private void startCamera() {
    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
    // The listener runs on the main executor, so the button and flag updates below happen on the
    // UI thread.
    future.addListener(() -> {
      try {
        provider = future.get();
        Preview p = new Preview.Builder().build();
        p.setSurfaceProvider(preview.getSurfaceProvider());
        // Pages are captured near 1800x2400 for quality, while analysis asks for 480x640 and keeps
        // only the newest frame, so slow detection drops frames rather than queueing them.
        capture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
          .setTargetResolution(new Size(1800, 2400)).build();
        ImageAnalysis analysis = new ImageAnalysis.Builder()
          .setTargetResolution(new Size(480, 640))
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build();
        analysis.setAnalyzer(executor, this::analyse);
        // Unbinding first keeps a second startCamera call from binding the use cases twice.
        provider.unbindAll();
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, capture, analysis);
        ready = true;
        shutter.setEnabled(true);
      } catch (Exception e) {
        fail("Camera unavailable. Import photos instead.");
      }
    }, ContextCompat.getMainExecutor(this));
  }

  /**
   * Runs on the executor for every analysis frame. Frames less than 150 ms after the last analysed
   * one are closed at once, so at 30 fps roughly every fifth frame is analysed.
   */
  private void analyse(ImageProxy image) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastAnalysis < 150) { image.close(); return; }
    lastAnalysis = now;
    double[] normalized = null;
    Mat gray = null;
    try {
      // Copy the luminance plane into a tightly packed grayscale buffer
      ImageProxy.PlaneProxy plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      int start = buffer.position();
      int width = image.getWidth();
      int height = image.getHeight();
      // Reading through row and pixel stride drops row padding; e.g. a 640-wide plane with row
      // stride 704 skips 64 bytes at the end of each row.
      byte[] bytes = new byte[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          bytes[y * width + x] = buffer.get(start + y * plane.getRowStride() + x * plane.getPixelStride());
        }
      }
      gray = new Mat(height, width, CvType.CV_8UC1);
      gray.put(0, 0, bytes);
      Point[] points = DocumentEdges.find(gray);
      // Corners are divided by the frame size into 0..1 values, so the stability check does not
      // depend on resolution. They are kept only when a page is found and judged clear enough.
      if (points != null && DocumentEdges.clearEnough(gray)) {
        normalized = new double[8];
        for (int i = 0; i < 4; i++) {
          normalized[i * 2] = points[i].x / width;
          normalized[i * 2 + 1] = points[i].y / height;
        }
      }
    } catch (Exception ignored) {}
    finally {
      // The image must be closed so CameraX can deliver the next frame, and the Mat frees native
      // memory.
      if (gray != null) gray.release();
      image.close();
    }
    // A copy that does not change, so the UI lambda can capture it.
    double[] result = normalized;
    runOnUiThread(() -> {
      // The result is dropped while the activity is ending, a capture is running, a page is under
      // review or the mode is manual.
      if (isFinishing() || isDestroyed() || taking || reviewing || !auto) return;
      // A negative result asks the user to hold still; otherwise the seconds left are shown, and
      // zero fires the capture.
      int seconds = stability.update(result, SystemClock.elapsedRealtime());
      status.setText(seconds < 0 ? tr("Keep the document still and well lit") : tr("Hold steady") + " · " + seconds);
      if (seconds == 0) takePhoto();
    });
  }

  private void takePhoto() {
    // Guards against double shots from auto and manual triggers, and against going over the page
    // limit.
    if (!ready || taking || reviewing || paths.size() >= limit) return;
    taking = true;
    stability.reset();
    shutter.setEnabled(false);
    status.setText(tr("Saving page..."));
    try {
      // Pages live in a cache subdirectory; if mkdirs fails, the outer catch restores the shutter.
      File directory = new File(getCacheDir(), "solsavia-scans");
      if (!directory.exists() && !directory.mkdirs()) throw new Exception();
      File file = File.createTempFile("scan-", ".jpg", directory);
      // The saved callback runs on the executor, so the heavy work in normalise stays off the UI
      // thread.
      capture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), executor,
        new ImageCapture.OnImageSavedCallback() {
          @Override public void onError(@NonNull ImageCaptureException error) {
            Log.e("SolsaViaScanner", "Capture failed", error);
            file.delete();
            runOnUiThread(() -> { taking = false; shutter.setEnabled(true); status.setText(tr("Camera unavailable. Import photos instead.")); });
          }
          @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults ignored) {
            Bitmap output = null;
            try {
              // The prepared bitmap overwrites the same file as a quality-92 JPEG. Bitmap.compress
              // writes no EXIF orientation, so the upright pixels are not rotated again on
              // reading.
              Bitmap prepared = normalise(file);
              output = prepared;
              try (FileOutputStream stream = new FileOutputStream(file)) {
                if (!prepared.compress(Bitmap.CompressFormat.JPEG, 92, stream)) throw new Exception();
              }
              runOnUiThread(() -> {
                // If the activity is ending, the file and bitmap are thrown away instead of being
                // added as a page.
                if (isFinishing() || isDestroyed()) {
                  file.delete();
                  prepared.recycle();
                  return;
                }
                // Pages are only appended here, on the UI thread, which keeps paths
                // single-threaded.
                paths.add(file.getAbsolutePath());
                showReview(prepared);
              });
            } catch (Exception e) {
              // On any failure the partial bitmap and file are removed, and the shutter is enabled
              // again for another try.
              Log.e("SolsaViaScanner", "Cannot prepare captured page", e);
              if (output != null) output.recycle();
              file.delete();
              runOnUiThread(() -> {
                taking = false;
                shutter.setEnabled(true);
                status.setText(tr("Camera unavailable. Import photos instead."));
              });
            }
          }
        });
    } catch (Exception e) {
      // Covers failures raised before the capture starts, such as the directory, the temp file or
      // takePicture itself.
      taking = false;
      shutter.setEnabled(true);
      status.setText(tr("Camera unavailable. Import photos instead."));
    }
  }

  /**
   * Reads the bounds first, then doubles the sample size until the longest side is at most 2600;
   * e.g. 4000x3000 gives 4000 > 2600, so 2, then 2000, which stops.
   */
  private Bitmap normalise(File file) throws Exception {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2600) options.inSampleSize *= 2;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (source == null) throw new Exception();
    Matrix orientation = new Matrix();
    ExifInterface exif = new ExifInterface(file);
    int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    // Only the three pure rotations are applied; other orientation values leave the pixels
    // unchanged.
    if (value == ExifInterface.ORIENTATION_ROTATE_90) orientation.postRotate(90);
    else if (value == ExifInterface.ORIENTATION_ROTATE_180) orientation.postRotate(180);
    else if (value == ExifInterface.ORIENTATION_ROTATE_270) orientation.postRotate(270);
    if (!orientation.isIdentity()) {
      // Filtering is on for a smooth rotation; the unrotated source is recycled once the copy
      // exists.
      Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), orientation, true);
      source.recycle();
      source = rotated;
    }

    // Detect the page on a downscaled copy, then warp the full-size image
    Mat image = new Mat();
    Mat grayscale = new Mat();
    Mat working = new Mat();
    Mat output = new Mat();
    MatOfPoint2f inputPoints = null;
    MatOfPoint2f outputPoints = null;
    Mat matrix = null;
    try {
      Utils.bitmapToMat(source, image);
      Imgproc.cvtColor(image, grayscale, Imgproc.COLOR_RGBA2GRAY);
      // Detection uses a copy whose longest side is at most 700, e.g. 1800x2400 gives scale
      // 700/2400 ≈ 0.292 and 525x700. Smaller images keep scale 1.
      double scale = Math.min(1.0, 700.0 / Math.max(grayscale.cols(), grayscale.rows()));
      Imgproc.resize(grayscale, working, new org.opencv.core.Size(), scale, scale);
      Point[] corners = DocumentEdges.find(working);
      // With no page found, the upright photo is used without a warp.
      if (corners == null) return source;
      // Maps the corners from the small copy back to full-size coordinates.
      for (Point p : corners) {
        p.x /= scale;
        p.y /= scale;
      }
      // The target points pair corners 0..3 with top-left, top-right, bottom-right and
      // bottom-left, so find must return them in that order. Each side takes the longer of its two
      // opposite edges, e.g. top 1000 and bottom 980 give width 1000.
      double topWidth = distance(corners[0], corners[1]);
      double bottomWidth = distance(corners[3], corners[2]);
      double leftHeight = distance(corners[0], corners[3]);
      double rightHeight = distance(corners[1], corners[2]);
      int outputWidth = (int) Math.max(topWidth, bottomWidth);
      int outputHeight = (int) Math.max(leftHeight, rightHeight);
      // A detected page under 80 px on either side is taken as a bad detection and the photo is
      // kept.
      if (outputWidth < 80 || outputHeight < 80) return source;
      inputPoints = new MatOfPoint2f(corners);
      outputPoints = new MatOfPoint2f(new Point(0, 0), new Point(outputWidth - 1, 0),
                                      new Point(outputWidth - 1, outputHeight - 1), new Point(0, outputHeight - 1));
      matrix = Imgproc.getPerspectiveTransform(inputPoints, outputPoints);
      Imgproc.warpPerspective(image, output, matrix, new org.opencv.core.Size(outputWidth, outputHeight));
      Bitmap warped = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
      Utils.matToBitmap(output, warped);
      // The source is recycled only once the warp has succeeded; the exception path returns it
      // instead.
      source.recycle();
      return warped;
    } catch (Exception ignored) {
      return source;
    } finally {
      // The finally block frees native memory on every path, including the early returns.
      image.release();
      grayscale.release();
      working.release();
      output.release();
      if (inputPoints != null) inputPoints.release();
      if (outputPoints != null) outputPoints.release();
      if (matrix != null) matrix.release();
    }
  }

  private double distance(Point a, Point b) {
    return Math.hypot(a.x - b.x, a.y - b.y);
  }

  /**
   * Takes ownership of the bitmap and recycles the one shown before. At the limit, next and add
   * are hidden and focus goes to Finish.
   */
  private void showReview(Bitmap bitmap) {
    taking = false;
    reviewing = true;
    stability.reset();
    count.setText(Integer.toString(paths.size()));
    clearReview();
    reviewBitmap = bitmap;
    reviewImage.setImageBitmap(bitmap);
    reviewImage.setVisibility(View.VISIBLE);
    shutter.setVisibility(View.GONE);
    status.setVisibility(View.GONE);
    reviewActions.setVisibility(View.VISIBLE);
    next.setVisibility(paths.size() < limit ? View.VISIBLE : View.GONE);
    add.setVisibility(paths.size() < limit ? View.VISIBLE : View.GONE);
    question.setText(tr(paths.size() < limit ? "Scan another page?" : "Finish scan"));
    (paths.size() < limit ? next : finish).requestFocus();
  }

  /**
   * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
   * bitmap.
   */
  private void clearReview() {
    reviewImage.setImageDrawable(null);
    if (reviewBitmap != null) {
      reviewBitmap.recycle();
      reviewBitmap = null;
    }
  }

  /**
   * Ignored while a capture is running or once the limit is reached; otherwise returns from review
   * to the live camera.
   */
  private void nextPage() {
    if (taking || paths.size() >= limit) return;
    reviewing = false;
    stability.reset();
    clearReview();
    reviewImage.setVisibility(View.GONE);
    reviewActions.setVisibility(View.GONE);
    add.setVisibility(View.GONE);
    status.setVisibility(View.VISIBLE);
    status.setText(tr("Position the document inside the frame"));
    shutter.setVisibility(View.VISIBLE);
    // The shutter is enabled again only if the camera was bound.
    shutter.setEnabled(ready);
    count.setText(Integer.toString(paths.size()));
  }

  /**
   * Needs at least one page. Setting delivered makes onDestroy keep the files the caller receives
   * as "pages".
   */
  private void complete() {
    if (taking || paths.isEmpty()) return;
    delivered = true;
    Intent intent = new Intent();
    intent.putStringArrayListExtra("pages", paths);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Asks first when pages exist or a capture is running. Confirming finishes, and onDestroy then
   * deletes the files.
   */
  private void cancel() {
    if (taking || !paths.isEmpty()) {
      new AlertDialog.Builder(this)
        .setMessage(tr("Discard unsaved changes?"))
        .setPositiveButton(tr("Cancel"), (dialog, whichButton) -> finish())
        .setNegativeButton(tr("Back"), null)
        .show();
    } else finish();
  }

  /**
   * Ends the activity with RESULT_CANCELED and a translated "error" extra for the caller.
   */
  private void fail(String message) {
    Intent intent = new Intent();
    intent.putExtra("error", tr(message));
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  @Override
  protected void onPause() {
    // Resets the countdown so a pause does not count toward holding still.
    super.onPause();
    stability.reset();
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle out) {
    // Saves paths and the mode so a recreated activity can restore them in onCreate.
    out.putStringArrayList("paths", paths);
    out.putBoolean("auto", auto);
    super.onSaveInstanceState(out);
  }

  @Override
  protected void onDestroy() {
    // Releases the camera, stops the worker and frees the review bitmap. Page files are deleted
    // unless they were delivered or a configuration change is passing them to the next instance
    // through the saved state.
    if (provider != null) provider.unbindAll();
    executor.shutdown();
    clearReview();
    if (!delivered && !isChangingConfigurations()) {
      for (String path : paths) new File(path).delete();
    }
    super.onDestroy();
  }
}
