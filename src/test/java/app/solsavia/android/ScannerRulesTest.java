/*
 * Tests two parts of the scanner screen's logic with no camera: DocumentEdges.find on a drawn gray
 * frame, and CaptureStability's hold-still countdown. OpenCV's natives are loaded once before any
 * Mat is made.
 */
package app.solsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, so OpenCV's natives load in the same class loader as the scanner screen's. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
  @BeforeClass
  public static void loadOpenCV() {
    OpenCVLoader.initLocal();
  }

  @Test
  public void findsTheCornersOfAPageInOrderAndNoneInABlankFrame() {
    // A Mat with 640 rows and 480 columns, so 480 wide and 640 tall, filled with dark gray 30.
    Mat gray = new Mat(640, 480, CvType.CV_8UC1, new Scalar(30));
    Point[] drawn = {new Point(380, 90), new Point(70, 560), new Point(90, 110), new Point(410, 540)};
    Imgproc.fillConvexPoly(gray, new MatOfPoint(drawn[2], drawn[0], drawn[3], drawn[1]), new Scalar(230));
    Point[] found = DocumentEdges.find(gray);
    // The expected order is top-left, top-right, bottom-right, bottom-left: (90,110), (380,90),
    // (410,540), (70,560).
    Point[] expected = {drawn[2], drawn[0], drawn[3], drawn[1]};
    for (int i = 0; i < 4; i++) {
      // Each coordinate may be off by up to 6 px.
      assertEquals("x" + i, expected[i].x, found[i].x, 6);
      assertEquals("y" + i, expected[i].y, found[i].y, 6);
    }
    // A plain frame with no page edge gives null, not an empty array.
    assertNull(DocumentEdges.find(new Mat(640, 480, CvType.CV_8UC1, new Scalar(30))));
  }

  @Test
  public void countsDownWhileHeldAndRestartsOnAMoveOrAGap() {
    double[] quad = {0.1, 0.1, 0.9, 0.1, 0.9, 0.9, 0.1, 0.9};
    // Only the first corner's x moves, by 0.05.
    double[] moved = {0.15, 0.1, 0.9, 0.1, 0.9, 0.9, 0.1, 0.9};
    CaptureStability stability = new CaptureStability();
    // A held quad counts 3 at first, 2 after 1000 ms, 1 after 2000 ms and 0 after 3000 ms; the
    // clone shows that equal values count as held, not the same array.
    assertEquals(3, stability.update(quad, 1000));
    assertEquals(3, stability.update(quad, 1500));
    assertEquals(2, stability.update(quad.clone(), 2000));
    assertEquals(2, stability.update(quad, 2500));
    assertEquals(1, stability.update(quad, 3000));
    assertEquals(1, stability.update(quad, 3500));
    assertEquals(0, stability.update(quad, 4000));
    // No quad gives -1 and resets, so the next quad starts again at 3.
    assertEquals(-1, stability.update(null, 4100));
    assertEquals(3, stability.update(quad, 4200));
    // The move at 4700 restarts the count, which reaches 2 at 5700, 1000 ms later.
    assertEquals(3, stability.update(moved, 4700));
    assertEquals(3, stability.update(moved, 5200));
    assertEquals(2, stability.update(moved, 5700));
    // A 700 ms gap since 5700 restarts the count, while 500 ms gaps did not.
    assertEquals(3, stability.update(moved, 6400));
    assertEquals(3, stability.update(moved, 6900));
    assertEquals(2, stability.update(moved, 7400));
    // A time earlier than the last update restarts the count too.
    assertEquals(3, stability.update(moved, 7300));
  }
}
