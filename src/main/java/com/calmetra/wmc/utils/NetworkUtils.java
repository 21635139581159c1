package com.calmetra.wmc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.network.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Connectivity checks, server URL building and request headers. Host, port and path values come
 * from HttpHelper.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Check network connection availability
     * 
     * @param context The context
     * @return Network connection availability
     */
    public static boolean isConnectionAvailable(Context context) {
        // A null context throws rather than reporting no connection; only failures after this
        // point turn into false.
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }

        boolean available = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    // Both flags must hold. A connecting network also counts, so true does not
                    // mean traffic can flow yet.
                    available = info.isAvailable();
                    available &= info.isConnectedOrConnecting();
                }
            }
        } catch (Exception e) {
            available = false;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "isConnectionAvailable " + e.getMessage());
        }

        return available;
    }

    /**
     * Check WiFi network availability
     * 
     * @param context The context
     * @return WiFi network availability
     */
    public static boolean isWiFiAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }

        boolean available = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // There are no null checks here, unlike isConnectionAvailable. A null manager or info
            // throws inside the try and ends as false.
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            available = info.isAvailable();
            available &= info.isConnectedOrConnecting();
        } catch (Exception e) {
            available = false;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "isWiFiAvailable " + e.getMessage());
        }

        return available;
    }

    /**
     * Check mobile network availability
     * 
     * @param context The context
     * @return mobile network connection state
     */
    public static boolean isVodafoneMobileAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }

        boolean available = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            available = info.isAvailable();
            available &= info.isConnectedOrConnecting();

            // Only the expected mobile operator counts
            available &= "26801".equalsIgnoreCase(NetworkUtils.getNetworkOperator(context));
        } catch (Exception e) {
            available = false;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "isMobileAvailable " + e.getMessage());
        }

        return available;
    }

    /**
     * Get the network operator based on the registered network's country code
     * and network operator code
     * 
     * @param context The context
     * @return Network operator
     */
    public static String getNetworkOperator(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }

        String networkOperator = null;
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The value is the registered network's numeric country code plus network code. It
            // stays null if the service call throws.
            networkOperator = tManager.getNetworkOperator();
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getNetworkOperator " + e.getMessage());
        }

        return networkOperator;
    }

    /**
     * Get the correct server address according to WiFi or mobile network
     * 
     * @param isWiFi Flag that indicates if its on WiFi
     * @return Formated url
     */
    public static String getServerURL(boolean isWiFi) {
        // Wi-Fi uses HTTPS only when HTTPS_ENABLED is set; mobile is always plain HTTP. Only ':'
        // is added between the parts, so any '/' has to come from the host or path constants.
        StringBuffer url = new StringBuffer();

        if (isWiFi) {
            if (HttpHelper.HTTPS_ENABLED) {
                url.append("https");
                url.append("://");
                url.append(HttpHelper.HOST_WIFI);
                url.append(":");
                url.append(HttpHelper.PORT_HTTPS);
                url.append(HttpHelper.PATH_WIFI);
            } else {
                url.append("http");
                url.append("://");
                url.append(HttpHelper.HOST_WIFI);
                url.append(":");
                url.append(HttpHelper.PORT_HTTP);
                url.append(HttpHelper.PATH_WIFI);
            }
        } else {
            url.append("http");
            url.append("://");
            url.append(HttpHelper.HOST_3G);
            url.append(":");
            url.append(HttpHelper.PORT_HTTP);
            url.append(HttpHelper.PATH_3G);
        }

        return url.toString();
    }

    /**
     * Get the correct rest server address according to WiFi or mobile network
     * 
     * @param isWiFi Flag that indicates if its on WiFi
     * @return Formated url
     */
    public static String getRestServerURL(boolean isWiFi) {
        StringBuffer url = new StringBuffer();
        url.append(getServerURL(isWiFi));
        url.append(HttpHelper.PATH_REST);

        return url.toString();
    }

    /**
     * Get the correct image server address according to WiFi or mobile network
     * 
     * @param isWiFi Flag that indicates if its on WiFi
     * @return Formated url
     */
    public static String getImagesServerURL(boolean isWiFi) {
        StringBuffer url = new StringBuffer();
        url.append(getServerURL(isWiFi));
        url.append(HttpHelper.PATH_IMAGES);

        return url.toString();
    }

    /**
     * Get the correct skin server address according to WiFi or mobile network
     * 
     * @param pathToSkin The path to skin
     * @param isWiFi Flag that indicates if its on WiFi
     * @return Formated url
     */
    public static String getSkinServerURL(String pathToSkin, boolean isWiFi) {
        StringBuffer url = new StringBuffer();
        url.append(getServerURL(isWiFi));
        url.append(HttpHelper.PATH_SKIN);
        // pathToSkin is appended as is, with no encoding. A null value becomes the text "null".
        url.append(pathToSkin);

        return url.toString();
    }

    /**
     * Get the proxy url
     * 
     * @return Formated url
     */
    public static String getProxyURL() {
        String url = null;

        // Returns null when the proxy is disabled. The proxy is always addressed over plain HTTP.
        if (!HttpHelper.PROXY_ENABLED)
            return url;

        StringBuffer buffer = new StringBuffer();
        buffer.append("http");
        buffer.append("://");
        buffer.append(HttpHelper.HOST_PROXY);
        buffer.append(":");
        buffer.append(HttpHelper.PORT_PROXY);
        url = buffer.toString();

        return url;
    }

    /**
     * Create the headers for an http request
     * 
     * @param sessionId The session id of the registered user. If null the
     *            x-onenet-session header will not be added.
     * @return A list with the headers to be send
     */
    public static List<NameValuePair> createHeaders(String sessionId) {

        List<NameValuePair> headers = new ArrayList<NameValuePair>();

        // isNullOrEmpty trims first, so a whitespace-only session id also leaves the session
        // header out.
        if (!StringUtils.isNullOrEmpty(sessionId))
            headers.add(new BasicNameValuePair("x-onenet-session", sessionId));

        headers.add(new BasicNameValuePair("x-onenet-version", HttpHelper.HEADER_VERSION));
        headers.add(new BasicNameValuePair("x-onenet-device", HttpHelper.HEADER_DEVICE));

        // The identity header is added only when DEBUG_ENABLED is set; version and device headers
        // are always sent.
        if (HttpHelper.DEBUG_ENABLED)
            headers.add(new BasicNameValuePair("x-wsb-identity", HttpHelper.HEADER_MSISDN));

        return headers;
    }

}
