/*
 * Stand-in for OpenCV's Android glue (not the real library): loads the served Linux OpenCV
 * (org.bytedeco:opencv) natives behind the org.opencv Java classes.
 */
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public final class OpenCVLoader {
  public static boolean initLocal() {
    try {
      Loader.load(opencv_java.class);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  private OpenCVLoader() {}
}
