/*
 * Classifies a file path by its lowercased suffix into video, audio, image, vCard or text
 * categories, and turns that category into a localized label through the application context. The
 * boolean checks are independent, while getMediaTypeString chains them in a fixed order, so the
 * first match decides the label. A separate enum maps extension names to content types, and
 * getMimeType asks the platform's MimeTypeMap instead.
 */
package com.calmetra.wmc.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.WmcApplication;

import pt.vodafone.ephoneonenet.R;

public class MimeTypeUtils {

    /**
     * isStickerType compares only the major part of this type, so any MediaType with the same
     * major part counts as a sticker, whatever its subtype.
     */
    public static final MediaType STICKERS_MEDIA_TYPE = new MediaType("sticker+xml/*");

    /**
     * Constant names are the lowercase extensions, and several share one content type; for
     * example, jpeg and jpg both give image/jpeg.
     */
    public static enum MimeType {

        bmp("image/x-ms-bmp"),
        css("text/css"),
        csv("text/csv"),
        doc("application/msword"),
        dot("application/msword"),
        exe("application/x-msdos-program"),
        gif("image/gif"),
        html("text/html"),
        jar("application/java-archive"),
        java("text/x-java"),
        jpeg("image/jpeg"),
        jpg("image/jpeg"),
        js("application/x-javascript"),
        kml("application/vnd.google-earth.kml+xml"),
        latex("application/x-latex"),
        m4a("video/mp4"),
        m4b("video/mp4"),
        m4v("video/mp4"),
        midi("audio/midi"),
        mov("video/quicktime"),
        mp2("audio/mpeg"),
        mp3("audio/mpeg"),
        mp4("video/mp4"),
        mpeg("video/mpeg"),
        odt("application/vnd.oasis.opendocument.text"),
        oga("audio/ogg"),
        ogg("application/ogg"),
        pdf("application/pdf"),
        php("application/x-httpd-php"),
        png("image/png"),
        pps("application/vnd.ms-powerpoint"),
        ppt("application/vnd.ms-powerpoint"),
        rss("application/rss+xml"),
        rtf("application/rtf"),
        shtml("text/html"),
        svg("image/svg+xml"),
        swf("application/x-shockwave-flash"),
        tar("application/x-tar"),
        text("text/plain"),
        tgz("application/x-gtar"),
        tiff("image/tiff"),
        tif("image/tiff"),
        ts("text/texmacs"),
        txt("text/plain"),
        vcf("text/x-vcard"),
        vcs("text/x-vcalendar"),
        wma("audio/x-ms-wma"),
        wmv("video/x-ms-wmv"),
        wmx("video/x-ms-wmx"),
        xhtml("application/xhtml+xml"),
        xls("application/vnd.ms-excel"),
        xlt("application/vnd.ms-excel"),
        xml("application/xml"),
        xsl("application/xml"),
        zip("application/zip");

        public String contentType;

        private MimeType(String type) {
            this.contentType = type;
        }

    }

    /**
     * Every suffix check lowercases the path first, so "Clip.MP4" becomes "clip.mp4" and matches;
     * a null path throws from toLowerCase.
     */
    public static boolean isVideoMediaType(String path) {
        String lowerCasePath = path.toLowerCase();

        return lowerCasePath.endsWith(".mp4")
                || lowerCasePath.endsWith(".avi")
                || lowerCasePath.endsWith(".3gp")
                || lowerCasePath.endsWith(".3gpp")
                || lowerCasePath.endsWith(".rmvb")
                || lowerCasePath.endsWith(".wmv");
    }

    public static boolean isAudioMediaType(String path) {
        String lowerCasePath = path.toLowerCase();

        return lowerCasePath.endsWith(".mp3")
                || lowerCasePath.endsWith(".ogg")
                || lowerCasePath.endsWith(".flac")
                || lowerCasePath.endsWith(".wav")
                || lowerCasePath.endsWith(".mid")
                || lowerCasePath.endsWith(".m4a")
                || lowerCasePath.endsWith(".amr");
    }

    public static boolean isImageMediaType(String path) {
        String lowerCasePath = path.toLowerCase();

        return lowerCasePath.endsWith(".png")
                || lowerCasePath.endsWith(".bmp")
                || lowerCasePath.endsWith(".jpg")
                || lowerCasePath.endsWith(".jpeg")
                || lowerCasePath.endsWith(".gif");
    }

    /**
     * The first suffix has no leading dot, so any path ending in the letters "vcard" matches, such
     * as "contact.vcard" or "myvcard".
     */
    public static boolean isVCardType(String path) {
        String lowerCasePath = path.toLowerCase();

        return lowerCasePath.endsWith("vcard")
                || lowerCasePath.endsWith(".vcf");
    }

    /**
     * mt must not be null; getMediaTypeString checks it for null before calling here.
     */
    public static boolean isStickerType(MediaType mt) {
        return STICKERS_MEDIA_TYPE.getMajortype().equals(mt.getMajortype());
    }

    public static boolean isTxtFileType(String path) {
        String lowerCasePath = path.toLowerCase();
        return lowerCasePath.endsWith(".txt");
    }

    /**
     * True when any of the five suffix categories matches.
     */
    public static boolean isValidMMSFile(String path) {
        return isAudioMediaType(path)
                || isImageMediaType(path)
                || isVideoMediaType(path)
                || isVCardType(path)
                || isTxtFileType(path);
    }

    /**
     * Passing a null media type means the sticker branch can never be chosen.
     */
    public static String getMediaTypeString(String path) {
        return getMediaTypeString(null, path);
    }

    /**
     * A null or empty path returns null before any check runs. The order is video, audio, image,
     * vCard, sticker, text, then the generic file label. For example, a sticker whose path ends in
     * ".png" is labeled as an image, because the image check runs before the sticker check.
     */
    public static String getMediaTypeString(MediaType mt, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        return isVideoMediaType(path) ? WmcApplication.getContext().getString(R.string.video)
                : isAudioMediaType(path) ? WmcApplication.getContext().getString(R.string.audio)
                        : isImageMediaType(path) ? WmcApplication.getContext().getString(R.string.image)
                                : isVCardType(path) ? WmcApplication.getContext().getString(R.string.vcard)
                                        : (mt != null && isStickerType(mt)) ? WmcApplication.getContext().getString(R.string.sticker)
                                        : isTxtFileType(path) ? WmcApplication.getContext().getString(R.string.text_file)
                                                : WmcApplication.getContext().getString(R.string.file);
    }

    /**
     * Returns null when no extension is found or when the platform map has no type for it.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
