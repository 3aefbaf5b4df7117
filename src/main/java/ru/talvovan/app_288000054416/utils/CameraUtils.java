package ru.talvovan.app_288000054416.utils;

import java.io.File;
import java.util.HashMap;

/** Camera and gallery pictures: the file each camera request writes to. */
public class CameraUtils {
  private static final HashMap<Integer, File> cameraFiles = new HashMap<Integer, File>();

  /** Forgets the camera files of an earlier run. */
  public static void initialize() {
    cameraFiles.clear();
  }
}
