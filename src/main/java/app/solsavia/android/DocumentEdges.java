/*
 * Finds a document outline in a grayscale frame and judges whether the frame is usable. find()
 * blurs the frame, detects edges, closes gaps and walks the outer contours, keeping the largest
 * convex four-corner polygon that passes the area and border checks; it relies on order() to
 * assign corner roles. clearEnough() is a separate brightness and sharpness test. Every Mat
 * created here is released in a finally block, because OpenCV keeps its pixel data outside the
 * Java heap.
 */
package app.solsavia.android;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Quad-finding and frame-quality helpers for the document scanner.
 */
final class DocumentEdges {
    /**
     * Finds a document-shaped quad in {@code gray} (single-channel, analysis
     * resolution). Returns corners in the order
     * {@code [topLeft, topRight, bottomRight, bottomLeft]}, as OpenCV image
     * coordinates (x right, y down) relative to {@code gray}'s own size, or
     * {@code null} if nothing plausible was found.
     */
    static Point[] find(Mat gray) {
        Mat blurred = new Mat();
        Mat edges = new Mat();
        Mat hierarchy = new Mat();
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5));
        List<MatOfPoint> contours = new ArrayList<>();
        Point[] best = null;
        // bestArea starts at 18% of the pixel count, so the first accepted quad must exceed it; on
        // a 640x480 frame that is 55296 px². Each accepted quad then raises the bar to its own
        // area.
        double bestArea = gray.total() * 0.18;
        try {
            Imgproc.GaussianBlur(gray, blurred, new Size(5, 5), 0);
            Imgproc.Canny(blurred, edges, 50, 150);
            // Close small gaps the edge pass leaves when the silhouette is soft.
            Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_CLOSE, kernel);
            Imgproc.findContours(edges, contours, hierarchy,
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            for (MatOfPoint contour : contours) {
                MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
                MatOfPoint2f approx = new MatOfPoint2f();
                MatOfPoint approxInt = new MatOfPoint();
                try {
                    double perimeter = Imgproc.arcLength(curve, true);
                    // The tolerance is 2% of the perimeter, so a 1000px outline may deviate by up
                    // to 20px when simplified, which lets slightly ragged page edges collapse to
                    // four vertices.
                    Imgproc.approxPolyDP(curve, approx, perimeter * 0.02, true);
                    Point[] approxPoints = approx.toArray();
                    if (approxPoints.length != 4) continue;
                    // approxPolyDP yields float points, so they are copied into an integer
                    // MatOfPoint for the area and convexity checks.
                    approxInt.fromArray(approxPoints);
                    double area = Math.abs(Imgproc.contourArea(approxInt));
                    // Non-convex shapes, such as dented or crossed outlines, are dropped, as is
                    // any quad no larger than the best so far.
                    if (!Imgproc.isContourConvex(approxInt) || area <= bestArea) continue;
                    if (area > gray.total() * 0.95) continue; // covers nearly the whole frame — ignore.
                    Point[] ordered = order(approxPoints);
                    // A null means the four points could not be given four distinct corner roles,
                    // so the quad is skipped.
                    if (ordered == null) continue;
                    // Require the ordered quad to lie at least 6px inside the frame.
                    boolean inFrame = true;
                    for (Point p : ordered) {
                        if (p.x < 6 || p.y < 6 ||
                            p.x > gray.cols() - 6 || p.y > gray.rows() - 6) {
                            inFrame = false;
                            break;
                        }
                    }
                    if (!inFrame) continue;
                    // Because bestArea rises here, the result is the largest qualifying quad, not
                    // the first one found.
                    best = ordered;
                    bestArea = area;
                } finally {
                    curve.release();
                    approx.release();
                    approxInt.release();
                }
            }
        } finally {
            // Contours filled in by findContours own native memory too and are released along with
            // the working Mats.
            for (MatOfPoint c : contours) c.release();
            blurred.release();
            edges.release();
            hierarchy.release();
            kernel.release();
        }
        return best;
    }

    /**
     * Orders four quad corners as {@code [topLeft, topRight, bottomRight,
     * bottomLeft]}. Returns {@code null} when one point wins more than one
     * role, so no corner is duplicated.
     */
    static Point[] order(Point[] points) {
        Point[] ordered = new Point[4];
        double tlS = Double.MAX_VALUE, trD = -Double.MAX_VALUE,
            brS = -Double.MAX_VALUE, blD = Double.MAX_VALUE;
        // Example: for (10,10),(90,12),(92,88),(8,90), the sums 20,102,180,98 pick (10,10) and
        // (92,88), and the diffs 0,78,4,-82 pick (90,12) and (8,90).
        for (Point point : points) {
            double sum = point.x + point.y;
            double diff = point.x - point.y;
            // The strict comparisons mean that on a tie the earlier point keeps the role.
            if (sum < tlS) { tlS = sum; ordered[0] = point; } // top-left     (min x+y)
            if (diff > trD) { trD = diff; ordered[1] = point; } // top-right    (max x-y)
            if (sum > brS) { brS = sum; ordered[2] = point; } // bottom-right (max x+y)
            if (diff < blD) { blD = diff; ordered[3] = point; } // bottom-left (min x-y)
        }
        // Reference equality is enough because each slot holds an element of the input array. For
        // a diamond such as (50,0),(100,50),(50,100),(0,50), the point (50,0) wins both top-left
        // and top-right, so the result is null.
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                if (ordered[a] == ordered[b]) return null;
            }
        }
        return ordered;
    }

    /**
     * True when the frame is bright and in focus enough to trust a reading:
     * mean brightness above 35 and Laplacian variance above 45.
     */
    static boolean clearEnough(Mat gray) {
        Mat laplacian = new Mat();
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        try {
            // A CV_64F output keeps the negative Laplacian responses that an 8-bit output would
            // clip to zero.
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
            Core.meanStdDev(laplacian, mean, stdDev);
            // Squaring the standard deviation gives the Laplacian variance, which stays low on a
            // blurred frame; a std dev of 6 gives 36 and fails, while 7 gives 49 and passes.
            double sharpnessStdDev = stdDev.toArray()[0];
            // val[0] is the mean of the first channel, which is the only channel for a
            // single-channel frame.
            double brightness = Core.mean(gray).val[0];
            return brightness > 35 && sharpnessStdDev * sharpnessStdDev > 45;
        } finally {
            laplacian.release();
            mean.release();
            stdDev.release();
        }
    }
}
