/*
 * Holds one public string constant whose value is prefixed with this library's package name.
 */
package jp.co.cyberagent.android.gpuimage.util;

public class Values {
    public static final String IMAGE_FETCHED = "jp.co.cyberagent.android.gpuimage.IMAGE_FETCHED";
}
