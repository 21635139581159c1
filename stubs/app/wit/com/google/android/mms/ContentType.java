// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms;

/** MMS content types. */
public class ContentType {
    public static final String MMS_MESSAGE = "application/vnd.wap.mms-message";
    public static final String MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";
    public static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";
    public static final String APP_SMIL = "application/smil";
    public static final String TEXT_PLAIN = "text/plain";

    public static boolean isTextType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("text/");
    }

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("image/");
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("video/");
    }

    public static boolean isAudioType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("audio/");
    }
}
