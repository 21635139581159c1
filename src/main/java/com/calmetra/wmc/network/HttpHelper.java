package com.calmetra.wmc.network;

import org.apache.http.HttpStatus;

/**
 * Holds common values and constants related to the HTTP protocol.
 */
public class HttpHelper implements HttpStatus {

  // User agent
  public static String USER_AGENT = "OneNetMobile/1.0";
  // Server port number (default: 80 or 443 in case of HTTPS)
  public static int PORT_HTTP = 80;
  /**
   * These are plain static fields, not constants, so any code may reassign them at runtime. The
   * values here are only starting points.
   */
  public static int PORT_HTTPS = 443;
  public static int PORT_PROXY = 80;
  // Server hosts (default: empty)
  public static String HOST_3G = "";
  public static String HOST_WIFI = "";
  public static String HOST_PROXY = "";
  // Server paths (default: empty)
  public static String PATH_3G = "";
  public static String PATH_WIFI = "";
  public static String PATH_REST = "";
  public static String PATH_SKIN = "";
  public static String PATH_IMAGES = "";

  // HTTP Options
  public static boolean HTTPS_ENABLED = false;
  public static boolean PROXY_ENABLED = false;
  public static boolean DEBUG_ENABLED = false;

  // Header names
  public static String HEADER_SESSION = "";
  public static String HEADER_VERSION = "";
  public static String HEADER_DEVICE = "";
  public static String HEADER_MSISDN = "";

  // HTTP request/response timeout in ms (default: 30000 = 30 sec)
  public static int TIMEOUT_MS = 30000;
  // Maximum number of HTTP request attempts (default: 1)
  public static int REQUESTS_MAX_ATTEMPS = 1;
  // Maximum number of request retries (default: 3)
  public static int REQUESTS_MAX_RETRIES = 3;
  // Maximum number of image download retries (default: 0)
  public static int IMAGES_MAX_RETRIES = 0;

  // Error codes
  public static final int SC_ERROR = -3;
  /**
   * Negative values cannot clash with real HTTP status codes, which are all positive, so callers
   * can tell a local failure from a server reply.
   */
  public static final int SC_NOT_VALID_URI = -2;
  public static final int SC_NOT_AVAILABLE = -1;

  // HTTP URI scheme
  public static final String SCHEME_HTTP = "http";
  public static final String SCHEME_HTTPS = "https";

  // HTTP request methods
  public static final int GET = 0;
  /**
   * Method selectors are plain ints, unrelated to the status codes inherited from HttpStatus.
   */
  public static final int POST = 1;

  /**
   * Hidden constructor
   */
  private HttpHelper() {
  }

}
