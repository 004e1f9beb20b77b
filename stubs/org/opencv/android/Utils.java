/*
 * Stand-in for OpenCV's Android glue (not the real library): copies pixels between an ARGB_8888
 * Bitmap and an RGBA Mat (CV_8UC4), as the real Utils does.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
  public static void bitmapToMat(Bitmap bitmap, Mat mat) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    byte[] rgba = new byte[pixels.length * 4];
    for (int i = 0; i < pixels.length; i++) {
      rgba[i * 4] = (byte) (pixels[i] >> 16);
      rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
      rgba[i * 4 + 2] = (byte) pixels[i];
      rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
    }
    mat.create(height, width, CvType.CV_8UC4);
    mat.put(0, 0, rgba);
  }

  /**
   * Handles only four-channel Mats and checks no sizes; the real one also converts one and three
   * channels and rejects size mismatches.
   */
  public static void matToBitmap(Mat mat, Bitmap bitmap) {
    int width = mat.cols(), height = mat.rows();
    byte[] rgba = new byte[width * height * 4];
    mat.get(0, 0, rgba);
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16 | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  private Utils() {}
}
