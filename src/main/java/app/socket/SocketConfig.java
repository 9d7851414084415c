/*
 * Build constants for the socket module: debugging off, release build type.
 */
package app.socket;

public final class SocketConfig {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.web.socket";

  public static final String BUILD_TYPE = "release";
}
