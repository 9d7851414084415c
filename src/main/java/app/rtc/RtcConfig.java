/*
 * Build constants for the rtc module: debugging off, release build type.
 */
package app.rtc;

public final class RtcConfig {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.media.rtc";

  public static final String BUILD_TYPE = "release";
}
