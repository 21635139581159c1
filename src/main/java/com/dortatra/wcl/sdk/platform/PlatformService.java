/*
 * Exposes Android system services to the native part of the library through static methods and
 * native callbacks. A lazily built singleton holds the system managers, one reusable alarm
 * PendingIntent, a partial CPU wake lock and the broadcast receivers. Most static getters reach it
 * through getInstance, while the preference accessors, Build fields and locale calls read the
 * shared Context or system properties directly. registerReceivers must run before the receivers
 * can deliver events, and unregisterReceivers must follow it. Static fields hold the last
 * application state and a network-type override that getIPNetworkType checks ahead of the real
 * connection.
 */
package com.dortatra.wcl.sdk.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.sms.DataSMSReceiver;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.Date;
import java.util.Locale;

/**
 * Helper class used to export some native system functions.
 * The WCL requires some base services to manage network, power, SIM card,
 * calls... In general the C/C++ part of the WCL cannot do it directly
 * therefore it asks the platform. This is why this class has been added.
 * See specialized classes to know more about specific calls.
 *
 */
public class PlatformService {

    /* DEFINES */
    private static final String TAG = "PlatformService";

    /*
     * OS shutdown mode
     */

    /** @brief The OS has been asked to shutdown: we should gracefully quit. **/
    public static final int OS_SHUTDOWN_MODE_REGULAR = 0;

    /**
     * @brief The OS has been asked to shutdown, we should quit for
     * a fast process. **/
    public static final int OS_SHUTDOWN_MODE_QUICK = 1;

    /* Failing to provide network information. */
    public static final int IP_NETWORK_TYPE_UNKNOWN = -1;

    /** @brief No network at all. **/
    public static final int IP_NETWORK_TYPE_NONE = 0;

    /** @brief Cellular network available. **/
    public static final int IP_NETWORK_TYPE_CELLULAR = 1;

    /** @brief Wideband network available. **/
    public static final int IP_NETWORK_TYPE_WIDEBAND = 2;

    /*
     * Failing to provide cellular network information.
     * It could also be any other network that isn't wideband (WiFi, Ethernet..)
     */
    public static final int CELLULAR_NETWORK_TYPE_UNKNOWN = -1;

    /** @brief No 2G cellular network available. **/
    public static final int CELLULAR_NETWORK_TYPE_NONE = 0;

    /** @brief EDGE cellular network available. **/
    public static final int CELLULAR_NETWORK_TYPE_EDGE = 1;

    /** @brief 2G cellular network available. **/
    public static final int CELLULAR_NETWORK_TYPE_GPRS = 2;

    /** @brief 3G cellular UMTS network available. **/
    public static final int CELLULAR_NETWORK_TYPE_UMTS = 3;

    /** @brief 3G/4G cellular HSPDA network available. **/
    public static final int CELLULAR_NETWORK_TYPE_HSPA = 4;

    /** @brief 4G cellular network available. **/
    public static final int CELLULAR_NETWORK_TYPE_LTE = 5;

    /**
     * @brief The device is in service.
     */
    public static final int SERVICE_STATE_IN_SERVICE = 0;

    /**
     * @brief The device is out of service.
     */
    public static final int SERVICE_STATE_OUT_OF_SERVICE = 1;

    /**
     * @brief The device is currently in service and available for emergency
     * call only.
     */
    public static final int SERVICE_STATE_EMERGENCY_ONLY = 2;

    public static final int SERVICE_STATE_POWER_OFF = 3;

    /**
     * @brief The device is a PC.
     */
    public static final int DEVICETYPE_PC = 0;

    /**
     * The device is a smart phone.
     */
    public static final int DEVICETYPE_SMARTPHONE = 1;

    /**
     * The device is a tablet.
     */
    public static final int DEVICETYPE_TABLET = 2;

    /**
     * The device type is not known by the platform calls.
     */
    public static final int DEVICETYPE_OTHER = 3;

    /**
     * This device is in a portrait orientation.
     */
    public static final int DEVICE_ORIENTATION_PORTRAIT = 0;

    /**
     * This device is in a landscape orientation.
     */
    public static final int DEVICE_ORIENTATION_LANDSCAPE = 1;

    /**
     * @brief The application is idle (no user interface exists).
     */
    public static final int APPSTATE_IDLE = 0; /* No UI exist. */

    /**
     * @brief The application is in the background.
     */
    public static final int APPSTATE_BACKGROUND = 1; /* UI exists but isn't
                                                      * visible. */

    /**
     * @brief The application is in the foreground.
     */
    public static final int APPSTATE_FOREGROUND = 2; /* UI exists and is visible
                                                      * to the user. */

    /**
     * @brief The SIM card is absent.
     */
    public static final int SIM_CARD_STATE_ABSENT = 0; /* SIM card is absent. */

    /**
     * @brief The SIM card is ready. Mark the phone as currently available.
     */
    public static final int SIM_CARD_STATE_READY = 1; /* Phone is available. */

    /**
     * @brief The SIM card is not ready.
     */
    public static final int SIM_CARD_STATE_NOT_READY = 2; /* Phone is not
                                                           * available. */

    /*
     * System features
     */
    /**
     * Feature for {@link #isSystemFeatureSupported}: The device has telephony
     * hardware.
     */
    public static final int SYSTEM_FEATURE_TELEPHONY = 0;

    /**
     * Broadcast intent action to show error key
     */

    public static final String SHOW_ERROR_KEY_ACTION = "com.dortatra.wcl.SHOW_ERROR_KEY";

    /**
     * Broadcast string extra, with error key to be displayed
     */
    public static final String SHOW_ERROR_KEY = "key";
    /**
     * Tag under which the constructor creates the partial CPU wake lock.
     */
    private static final String CPU_LOCK_TAG = "com.dortatra.wcl.CPU_LOCK_TAG";
    /**
     * Assigned inside the constructor itself and cleared again if construction throws. It is
     * volatile, and it is written before sReady, so a thread that sees sReady true also sees the
     * finished reference.
     */
    private static volatile PlatformService instance = null;
    /**
     * Set once the constructor has returned, so threads only take the lock-free path for a
     * finished instance.
     */
    private static volatile boolean sReady = false;
    /**
     * Static, so it is readable without the instance; it reads background until the first
     * appStateChanged call.
     */
    private static int mApplicationState = APPSTATE_BACKGROUND;

    /**
     * Lazily creates the single instance with double-checked locking. A Throwable from the
     * constructor is logged, instance is cleared and the failure is rethrown with its cause.
     */
    public static PlatformService getInstance() {
        // Fast path: once sReady is true, no lock is taken at all.
        if (!sReady) {
            synchronized (PlatformService.class) {
                // Re-checked under the class lock so that two threads racing past the first check
                // build only one instance.
                if (instance == null) {
                    try {
                        instance = new PlatformService();
                        sReady = true;
                    } catch (Throwable t) {
                        // The constructor has already published itself into instance, so it is
                        // reset here to let a later call retry construction.
                        instance = null;
                        ReportManagerAPI
                                .log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                                        "new PlatformService() failed");
                        // A failed construction surfaces as IllegalStateException with the
                        // original cause, rather than as a null return.
                        throw new IllegalStateException("new PlatformService() failed", t);
                    }
                }
            }
        }
        return instance;
    }

    public void appStateChanged(int appState) {
        // The state is stored before the native handler runs, so getApplicationState already
        // reports the new value inside that handler.
        mApplicationState = appState;
        onApplicationStateChanged(mApplicationState);
    }

    public static String getLastUserDatabase() {
        // Returns "" when nothing has been stored yet.
        String s = COMLibPreferences.getString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, "");
        return s;
    }

    public static void setLastUserDatabase(String userDB) {
        COMLibPreferences.putString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, userDB);
    }

    public static String getLastIMSI() {
        return COMLibPreferences.getString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_IMSI, "");
    }

    public static void setLastIMSI(String lastIMSI) {
        COMLibPreferences.putString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_IMSI, lastIMSI);
    }

    public static String getNotificationTag() {
        // The notification values use plain string keys rather than COMLibPreferences constants,
        // and each getter falls back to "".
        return COMLibPreferences.getString(COMLib.getContext(),
                "notification_tag", "");
    }

    public static void setNotificationTag(String tag) {
        COMLibPreferences.putString(COMLib.getContext(),
                "notification_tag", tag);
    }

    public static String getNotificationToken() {
        return COMLibPreferences.getString(COMLib.getContext(),
                "notification_token", "");
    }

    public static void setNotificationToken(String token) {
        COMLibPreferences.putString(COMLib.getContext(),
                "notification_token", token);
    }

    public static String getNotificationVersion() {
        return COMLibPreferences.getString(COMLib.getContext(),
                "notification_version", "");
    }

    public static void setNotificationVersion(String version) {
        COMLibPreferences.putString(COMLib.getContext(),
                "notification_version", version);
    }

    public static int getApplicationState() {
        return mApplicationState;
    }

    public static int getCellularCallState() {
        // Maps TelephonyManager call states onto CellularCallManager constants; any other value
        // yields -1.
        int callState = getInstance().telephonyManager.getCallState();
        int res;
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                res = CellularCallManager.CELLULAR_CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                res = CellularCallManager.CELLULAR_CALL_STATE_OFFHOOK;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                res = CellularCallManager.CELLULAR_CALL_STATE_RINGING;
                break;
            default:
                res = -1;
                break;
        }
        return res;
    }

    public static int getCellularNetworkType() {
        // Types outside the listed cases, such as CDMA variants, come back as
        // CELLULAR_NETWORK_TYPE_UNKNOWN. For example, NETWORK_TYPE_HSUPA maps to
        // CELLULAR_NETWORK_TYPE_HSPA (4).
        return valueOfCellularNetworkType(getInstance().telephonyManager.getNetworkType());
    }

    public static int getDeviceType() {
        // Only telephony hardware decides the result, so DEVICETYPE_PC and DEVICETYPE_OTHER are
        // never returned here.
        return isSystemFeatureSupported(PlatformService.SYSTEM_FEATURE_TELEPHONY) ? DEVICETYPE_SMARTPHONE
                : DEVICETYPE_TABLET;
    }

    public static int getDeviceOrientation() {
        WindowManager winmgr = (WindowManager) COMLib.getContext().getSystemService(Context.WINDOW_SERVICE);
        int res = winmgr.getDefaultDisplay().getOrientation();

        // Only ROTATION_0 counts as portrait. ROTATION_90, 180 and 270 all give landscape, so an
        // upside-down device reports landscape.
        return (res == Surface.ROTATION_0) ? DEVICE_ORIENTATION_PORTRAIT : DEVICE_ORIENTATION_LANDSCAPE;
    }

    public static String getHardwareVendor() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getHardwareModel() {
        // Returns Build.DEVICE, the device design name, not the Build.MODEL string.
        return android.os.Build.DEVICE;
    }

    @SuppressWarnings("deprecation") public static Pair<Integer, Integer> getDisplayPixelMetrics() {
        DisplayMetrics dm = COMLib.getContext().getResources().getDisplayMetrics();
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    public static String getIMEI() {
        String imei = getInstance().telephonyManager.getDeviceId();
        // A null from telephony becomes "", so the native side never receives null.
        return (imei != null) ? imei : "";
    }

    public static String getIMSI() {
        String imsi = getInstance().telephonyManager.getSubscriberId();
        return (imsi != null) ? imsi : "";
    }

    public static String getMCC() {
        String mcc = "";
        String tmpMCC = getInstance().telephonyManager.getSimOperator();
        // The SIM operator string is the MCC followed by the MNC, and the MCC is its first three
        // characters. For example, "12345" gives "123", while a null or empty operator gives "".
        if (tmpMCC != null && tmpMCC.length() > 0)
            mcc = tmpMCC.substring(0, 3);
        return mcc;
    }

    public static String getMNC() {
        String mnc = "";
        String tmpMNC = getInstance().telephonyManager.getSimOperator();
        // Everything after the three MCC characters is the MNC. For example, "12345" gives "45"
        // and "123456" gives "456".
        if (tmpMNC != null && tmpMNC.length() > 0)
            mnc = tmpMNC.substring(3);
        return mnc;
    }

    public static int getIPNetworkType() {

        // Airplane mode is checked first, so it yields NONE even while a forced override is
        // active.
        if (isAirplaneModeOn())
            return IP_NETWORK_TYPE_NONE;

        // A forced value is returned without consulting connectivity at all.
        if (mOverrideNetworkTypeForce)
            return mOverrideNetworkTypeValue;

        NetworkInfo activeNetwork = getInstance().connectivityManager.getActiveNetworkInfo();
        // No active network is passed as null, which valueOfIPNetwork maps to NONE.
        Integer networkType = (activeNetwork == null) ? null : activeNetwork.getType();
        return valueOfIPNetwork(networkType);
    }

    public static boolean isConnected() {
        NetworkInfo activeNetwork = getInstance().connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        // getIPNetworkType gives -1 for active types other than mobile and Wi-Fi, such as
        // Bluetooth or Ethernet, so those count as not connected. A forced override also feeds
        // into this check, while the first check always uses the real network.
        boolean hasSupportedConnection = (getIPNetworkType() != PlatformService.IP_NETWORK_TYPE_UNKNOWN);
        return (isConnected && hasSupportedConnection);
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getOSLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int valueOfIPNetwork(Integer type) {
        // Null stands for "no active network" and maps to NONE rather than UNKNOWN.
        if (type == null)
            return IP_NETWORK_TYPE_NONE;
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // All four mobile sub-types collapse to cellular.
                return IP_NETWORK_TYPE_CELLULAR;

            case ConnectivityManager.TYPE_WIFI:
                return IP_NETWORK_TYPE_WIDEBAND;

            // Bluetooth and every unlisted type return -1, the same value as
            // IP_NETWORK_TYPE_UNKNOWN that isConnected tests against.
            case ConnectivityManager.TYPE_BLUETOOTH:
            default:
                return CELLULAR_NETWORK_TYPE_UNKNOWN;
        }
    }

    public static int valueOfCellularNetworkType(Integer type) {
        if (type == null)
            return CELLULAR_NETWORK_TYPE_UNKNOWN;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return CELLULAR_NETWORK_TYPE_EDGE;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                return CELLULAR_NETWORK_TYPE_GPRS;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return CELLULAR_NETWORK_TYPE_UMTS;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return CELLULAR_NETWORK_TYPE_HSPA;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return CELLULAR_NETWORK_TYPE_LTE;

            default:
                return CELLULAR_NETWORK_TYPE_UNKNOWN;
        }
    }

    public static String getRingtoneFilePath(String number) {
        return RingtoneHelper.getRingtoneFilePath(COMLib.getContext(), number);
    }

    public static int getSimCardState() {
        TelephonyManager tm = getInstance().telephonyManager;
        int simState = SIM_CARD_STATE_READY;
        // Only SIM_STATE_ABSENT counts as absent; any other SIM state, for example a locked one,
        // falls through to the operator check. A non-empty operator therefore yields READY
        // whatever the SIM state is.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            simState = SIM_CARD_STATE_ABSENT;
        } else {
            /*
             * An empty SIM operator means the MCC and MNC are not available
             * yet.
             */
            String operator = getInstance().telephonyManager.getSimOperator();
            // TextUtils.isEmpty is true for both null and "".
            if (android.text.TextUtils.isEmpty(operator)) {
                simState = SIM_CARD_STATE_NOT_READY;
            }
        }

        return simState;
    }

    public static int getServiceState() {
        // The value is kept by the listener that registerReceivers subscribes with
        // LISTEN_SERVICE_STATE.
        return getInstance().serviceStatusListener.getState();
    }

    public static boolean isNetworkRoaming() {
        return getInstance().telephonyManager.isNetworkRoaming();
    }

    public static boolean isPowerConnected() {
        return getInstance().mPowerReceiver.isPowerConnected();
    }

    private static boolean isAirplaneModeOn() {
        // Before API 17 the setting is read from Settings.System, and from API 17 on from
        // Settings.Global. A missing setting defaults to 0, meaning off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (Settings.System.getInt(COMLib.getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        } else {
            return (Settings.Global.getInt(COMLib.getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        }
    }

    public static boolean isUsingWifi() {
        ConnectivityManager connService = (ConnectivityManager) COMLib
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connService
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Tests the Wi-Fi network directly, whether or not it is the active one, and ignores both
        // airplane mode and the forced override.
        return mWifi.isConnected();
    }

    public static boolean isDataDisabled() {
        // Only DATA_SUSPENDED counts; DATA_DISCONNECTED returns false.
        return (getInstance().telephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED);
    }

    public static long getUpTime() {
        // Milliseconds since boot, including deep sleep, and unaffected by changes to the wall
        // clock.
        return SystemClock.elapsedRealtime();
    }

    public static boolean isSystemFeatureSupported(int systemFeature) {
        PlatformService psinstance = getInstance();
        boolean res = false;
        // Only the telephony feature is mapped; any other id returns false.
        switch (systemFeature) {
            case SYSTEM_FEATURE_TELEPHONY:
                res = psinstance.packageManager.hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY);
                break;
            default:
                /* Other features not yet checked. */
                res = false;
                break;
        }
        return res;
    }

    public static void acquireCpuLock() {
        PowerManager.WakeLock wakeLock = getInstance().cpuWakeLock;
        // The wake lock is reference-counted by default, so each acquire needs a matching release
        // before the CPU may sleep again.
        wakeLock.acquire();
    }

    public static void releaseCpuLock() {
        PowerManager.WakeLock wakeLock = getInstance().cpuWakeLock;
        // Releasing more times than the lock was acquired makes Android throw a RuntimeException.
        wakeLock.release();
    }

    public static void scheduleAlarm(final long time) {
        /* The alarm is scheduled from the main thread. */
        Handler alarmHandler = new Handler(Looper.getMainLooper());
        // The work is posted to the main looper, so this method returns before the alarm exists.
        // Posts from one thread run in FIFO order, so a later cancelAlarm from that thread runs
        // after this set.
        alarmHandler.post(new Runnable() {
            @Override
            public void run() {
                AlarmManager alarmMgr = PlatformService.getInstance().alarmManager;
                PendingIntent alarmIntent = PlatformService.getInstance().alarmPendingIntent;
                // With RTC_WAKEUP, time is wall-clock milliseconds since the epoch and the alarm
                // wakes the device. Because the same PendingIntent is reused, each call replaces
                // any alarm still pending.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Alarm created");
            }
        });
    }

    public static void cancelAlarm() {
        Handler alarmHandler = new Handler(Looper.getMainLooper());
        alarmHandler.post(new Runnable() {
            public void run() {
                AlarmManager alarmMgr = PlatformService.getInstance().alarmManager;
                PendingIntent alarmIntent = PlatformService.getInstance().alarmPendingIntent;
                // Cancels whatever alarm is pending for the shared PendingIntent, and does nothing
                // if none is pending.
                alarmMgr.cancel(alarmIntent);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Alarm canceled");
            }
        });
    }

    public static boolean isDefaultSmsApp() {
        return KitKatHelper.isDefaultSmsApp(COMLib.getContext());
    }

    public static boolean supportsDefaultSmsApp() {
        return KitKatHelper.supportsKitKat();
    }

    public static void registerReceivers() {
        PlatformService service = PlatformService.getInstance();
        if (service != null) {
            // Each receiver is registered with its own filter on the shared context and stays
            // registered until unregisterReceivers runs.
            COMLib.getContext().registerReceiver(service.networkReceiver,
                    service.networkReceiver.getIntents());
            COMLib.getContext().registerReceiver(service.simReceiver,
                    service.simReceiver.getIntents());
            COMLib.getContext().registerReceiver(service.alarmReceiver,
                    service.alarmReceiver.getIntents());
            COMLib.getContext().registerReceiver(service.shutdownReceiver,
                    service.shutdownReceiver.getIntents());

            // The call receivers come from CellularCallManager and get fixed filters built here,
            // not ones of their own.
            COMLib.getContext().registerReceiver(
                    service.mCellularCallManager.getCellularCallReceiver(),
                    new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            COMLib.getContext()
                    .registerReceiver(
                            service.mCellularCallManager
                                    .getOutgoingCellularCallReceiver(),
                            new IntentFilter(
                                    Intent.ACTION_NEW_OUTGOING_CALL));
            // This subscription is what keeps getServiceState current.
            service.telephonyManager.listen(service.serviceStatusListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    public static void unregisterReceivers() {
        PlatformService service = PlatformService.getInstance();
        if (service != null) {
            // This must follow a matching registerReceivers, since unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            COMLib.getContext().unregisterReceiver(service.networkReceiver);
            COMLib.getContext().unregisterReceiver(service.simReceiver);
            COMLib.getContext().unregisterReceiver(service.alarmReceiver);
            COMLib.getContext().unregisterReceiver(service.shutdownReceiver);
            COMLib.getContext().unregisterReceiver(
                    service.mCellularCallManager.getCellularCallReceiver());
            COMLib.getContext().unregisterReceiver(
                    service.mCellularCallManager
                            .getOutgoingCellularCallReceiver());
            // LISTEN_NONE stops the service-state updates begun in registerReceivers.
            service.telephonyManager
                    .listen(service.serviceStatusListener,
                            PhoneStateListener.LISTEN_NONE);
        }
    }

    protected static void registerDataSMSReceiver(int smsPort) {
        // Port bookkeeping is delegated to DataSMSReceiver, one registration per port.
        DataSMSReceiver.registerPort(smsPort);
    }

    protected static void unregisterDataSMSReceiver(int smsPort) {
        DataSMSReceiver.unregisterPort(smsPort);
    }

    public static void showErrorKey(String errorKey) {
        // Any receiver matching SHOW_ERROR_KEY_ACTION gets the key in the "key" string extra.
        Intent broadcastIntent = new Intent(SHOW_ERROR_KEY_ACTION);
        broadcastIntent.putExtra(SHOW_ERROR_KEY, errorKey);
        COMLib.getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Static override read by getIPNetworkType; the constructor resets it to false and UNKNOWN, so
     * a forceNetworkType call made before the first getInstance is overwritten.
     */
    private static boolean mOverrideNetworkTypeForce;
    private static int mOverrideNetworkTypeValue;

    /**
     * @brief Force the IP_NETWORK_TYPE for
     * {@code PlatformService.getIPNetworkType()}.
     * @param forced True to override the real network type.
     * @param value The new IP_NETWORK_TYPE to use when a global network check
     * is asked.
     */
    protected static void forceNetworkType(boolean forced, int value) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "forcing[" + forced + "]: "
                + mOverrideNetworkTypeValue);
        mOverrideNetworkTypeForce = forced;
        mOverrideNetworkTypeValue = value;
    }

    /**
     * @brief Get systematically the current active network type.
     */
    protected static int getActiveNetworkType() {
        // Unlike getIPNetworkType, this ignores airplane mode and the override and returns the raw
        // ConnectivityManager type, or -1 when no network is active.
        PlatformService platformService = PlatformService.getInstance();
        NetworkInfo activeNetwork = platformService.connectivityManager
                .getActiveNetworkInfo();
        return (activeNetwork == null) ? IP_NETWORK_TYPE_UNKNOWN
                : activeNetwork.getType();
    }

    /**
     * Native callbacks implemented in the native library; calling one before that library is
     * loaded throws UnsatisfiedLinkError. They are instance methods, so callers need the
     * singleton.
     */
    public native void onApplicationStateChanged(int appStateChanged);

    public native void onAlarmTriggered();

    public native void onCellularNetworkStateChangedCallback(int state);

    public native void onIPNetworkStateChangedCallback(int state,
                                                       boolean hasChanged);

    public native void onServiceStateChangedCallback(int state);

    /**
     * The arguments are the MNC, then the MCC, which is the order SIMCardBroadcastReceiver passes
     * them in.
     */
    public native void onSIMCardStateChangedCallback(int state, String mnc,
                                                     String mcc);

    public native void onOSShutdown(int quit);

    public native void onDataSMSReceivedCallback(String text, int port);

    public native void onPowerConnectedChanged(boolean connected);

    /**
     * System managers fetched once in the constructor and reused for the life of the singleton.
     */
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private CellularCallManager mCellularCallManager;
    private ServiceStatusListener serviceStatusListener;
    private PowerManager powerManager;
    private PowerManager.WakeLock cpuWakeLock;
    private AlarmManager alarmManager;
    private SIMCardBroadcastReceiver simReceiver;
    private NetworkBroadcastReceiver networkReceiver;
    private AlarmBroadcastReceiver alarmReceiver;
    private ShutdownBroadcastReceiver shutdownReceiver;
    private PowerBroadcastReceiver mPowerReceiver;
    private PendingIntent alarmPendingIntent;
    private PackageManager packageManager;

    private PlatformService() {
        // The instance is published before the remaining fields are set, so it is non-null while
        // construction is still under way; getInstance clears it if any step below throws.
        instance = this;
        mOverrideNetworkTypeForce = false;
        mOverrideNetworkTypeValue = IP_NETWORK_TYPE_UNKNOWN;
        telephonyManager = (TelephonyManager) COMLib.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) COMLib.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mCellularCallManager = new CellularCallManager();
        serviceStatusListener = new ServiceStatusListener(this);

        /* Power management. */
        powerManager = (PowerManager) COMLib.getContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may still turn off.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_LOCK_TAG);

        /* Alarms */
        alarmManager = (AlarmManager) COMLib.getContext().getSystemService(Context.ALARM_SERVICE);
        /* The alarm pending intent is created once and reused. */
        alarmReceiver = new AlarmBroadcastReceiver(this, COMLib.getContext());
        // alarmReceiver must exist first, because the intent's action is the first action of its
        // filter. Android matches PendingIntents by their intent, so this single object serves
        // both scheduleAlarm and cancelAlarm.
        alarmPendingIntent = PendingIntent.getBroadcast(
                COMLib.getContext(),
                0,
                new Intent(alarmReceiver.getIntents().getAction(0)),
                0);
        /* SIM broadcasting. */
        simReceiver = new SIMCardBroadcastReceiver(this, COMLib.getContext());
        /* Network broadcasting. */
        networkReceiver = new NetworkBroadcastReceiver(this);
        /* Shutdown broadcasting. */
        shutdownReceiver = new ShutdownBroadcastReceiver(this,
                COMLib.getContext());
        /* Power broadcasting. */
        mPowerReceiver = new PowerBroadcastReceiver(this, COMLib.getContext());
        /* Gets the package manager. */
        packageManager = COMLib.getContext().getPackageManager();
    }
}
