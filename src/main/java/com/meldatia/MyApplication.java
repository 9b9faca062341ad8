/*
 * Holds the app's shared constants and a few static fields that activities read and write, and
 * records the app's version name when the process starts. Preference keys, file-name parts,
 * storage paths and integer codes for flash, format, camera and orientation are compile-time
 * constants here. The mutable statics start at zero or null and carry no value until other code
 * sets them, so readers must handle those defaults.
 */
package com.meldatia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class MyApplication extends Application {


  private static final String TAG = "MyApplication";


  public static final boolean PROD = true;
  public static final boolean DEBUG = false;

  //Preference constants
  public static final String FLASH = "flash";
  public static final String CAMERA = "camera";
  public static final String PIC_FORMAT = "picFormat";
  public static final String SAVE_IN_LIBRARY = "saveInLibrary";
  public static final String AUDIOSNAP_WIDTH = "audioSnapWidth";
  public static final String SCREEN_WIDTH = "screenWidth";
  public static final String SCREEN_HEIGHT = "screenHeight";
  /**
   * Passed to the capturing-mode selector's open call in GalleryActivity to mark this app's own
   * entry.
   */
  public static final String MODE_NAME = "meldatia_camera_app";//Sony

  //PREFIX
  public static final String AS_FILE_PREFIX = "AS_";
  /**
   * GalleryActivity's media query repeats this suffix as a literal in its LIKE pattern, so a
   * change here must be made there too.
   */
  public static final String AS_FILE_SUFFIX = ".audio.jpeg";
  public static final String TMP_MELDATIA_FILES = "/MeldaTia/Tmp";
  public static final String CACHE_MELDATIA_FILES = "/MeldaTia/";
  /**
   * GalleryActivity's LIKE query matches this anywhere in a media path, between wildcards, not
   * only at the start.
   */
  public static final String STORAGE_PATH_PREFIX = "/MELDATIA/";
  public static final int REQUEST_CODE_TWITTER_LOGIN = 10;

  //Descrizioni delle posizioni del testo
  public static final int POSITION_CENTER = 0;
  public static final int POSITION_TOP = 1;
  public static final int POSITION_BOTTOM = 2;
  //Descrizioni del formato
  public static final int FORMAT_1_1 = 0;
  public static final int FORMAT_4_3 = 1;
  //Descrizioni del flash
  public static final int FLASH_OFF = 0;
  public static final int FLASH_ON = 1;
  public static final int FLASH_AUTO = 2;

  //interface constants
  public static final int SWIPE_TIME_ANIMATION = 200;
  public static final int PRESSED_COLOR_FILTER = 0x66000000;
  public static final int FRONT_CAMERA = 1;
  public static final int BACK_CAMERA = 0;
  public static final int ORIENTATION_PORTRAIT_NORMAL = 0;
  public static final int ORIENTATION_PORTRAIT_INVERTED = 1;
  public static final int ORIENTATION_LANDSCAPE_NORMAL = 2;
  public static final int ORIENTATION_LANDSCAPE_INVERTED = 3;

  public static final String USER_AGENT_PREFIX = "MeldaTia/LE/";

  public static final String URL_TERMS = "http://terms-host.example/static/terms/";

  //Mie utility
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * Boxed and null until MainActivity has looked for the camera add-on; readers outside its
   * flow, such as GalleryActivity, take null as no add-on.
   */
  public static Boolean IS_XPERIA;

  public static String VERSION_CODE;


  @Override
  public void onCreate() {
    super.onCreate();

    VERSION_CODE = getAppVersion(this);
  }

  /**
   * Returns the manifest versionName, not a numeric version code; a missing package throws an
   * unchecked exception that stops onCreate.
   */
  private static String getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public static int MAX_TEXTURE_SIZE;

}
