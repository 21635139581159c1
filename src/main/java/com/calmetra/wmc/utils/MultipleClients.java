package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.ephoneonenet.R;

/**
 * Finds other installed joyn clients from their manifest metadata and builds the dialog that lets
 * the user choose between them and this app.
 */
public class MultipleClients {

    private static final String TAG = "MultipleClients";

    /**
     * True when at least one other joyn client is installed and the "check_multiple_client"
     * control flag is on. This app is always excluded from the list.
     */
    public static boolean hasMultipleJoynClients(Context context) {
        return ModuleManager.getInstance().isBoolArgumentEnabled("Control",
                "check_multiple_client") && getInstalledJoynClients(context).size() > 0;
    }

    /**
     * True only if some other client's own preferences file reports its master switch as "true".
     */
    public static boolean hasMultipleJoynClientsEnabled(Context context) {
        return ModuleManager.getInstance().isBoolArgumentEnabled("Control",
                "check_multiple_client")
                && !TextUtils.isEmpty(getMultipleJoynClientEnabledName(context));
    }

    /**
     * Lists packages other than this app whose metadata has a "gsma.joyn.client" entry. The
     * entry's value is not checked here, so false still counts.
     */
    public static List<ApplicationInfo> getInstalledJoynClients(Context context) {
        // Get all installed packages
        List<ApplicationInfo> listJoynApps = new LinkedList<ApplicationInfo>();
        // GET_META_DATA is required; without it metaData would be null for every entry and no
        // client would be found.
        final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String metaDataKey = "gsma.joyn.client";
        for (ApplicationInfo packageInfo : packages) {
            // Check for own package
            if (packageInfo.packageName.equals(context.getPackageName()))
                continue;

            Bundle metaData = packageInfo.metaData;
            // Check for existence of metadata
            if (metaData == null)
                continue;

            // Check for existence of joyn metadata info
            Object hasMetaData = metaData.get(metaDataKey);
            if (hasMetaData == null)
                continue;

            listJoynApps.add(packageInfo);
        }

        return listJoynApps;
    }

    /**
     * Returns the first client in list order whose metadata flag is true and whose preferences
     * file says "true". Returns an empty string when there is none.
     */
    public static String getMultipleJoynClientEnabledName(Context context) {
        String activePackage = "";

        // From the list of installed joyn clients, get the one which is enabled, if exists
        List<ApplicationInfo> listJoynApps = getInstalledJoynClients(context);
        for (ApplicationInfo application : listJoynApps) {
            // Check for own package
            if (application.packageName.equals(context.getPackageName()))
                continue;

            Bundle metaData = application.metaData;
            // Check for existence of metadata
            if (metaData == null)
                continue;

            // Check for existence of joyn metadata info
            Object hasMetaData = metaData.get("gsma.joyn.client");
            // Unlike getInstalledJoynClients, a false flag excludes the package here.
            if (!Boolean.TRUE.equals(hasMetaData))
                continue;

            // Check for gsma preferences
            String masterSwitch = "";
            // Reads the other app's shared preferences file straight from its data directory. If
            // this process cannot read the file, masterSwitch stays empty and the client is
            // skipped.
            File settingsFile = new File(application.dataDir + "/shared_prefs/gsma.joyn.preferences.xml");
            if (settingsFile.isFile() && settingsFile.canRead()) {
                // Open a InputStream to read the preferences file
                try {
                    InputStream stream = new BufferedInputStream(new FileInputStream(settingsFile));

                    // Read the gsma preferences master switch state
                    try {
                        masterSwitch = XmlParser.readXmlConfiguration(stream, "map", "boolean");
                    } finally {
                        stream.close();
                    }

                    settingsFile.deleteOnExit();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
                } catch (XmlPullParserException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
                }
            }

            // Get the enabled package if the master switch is in the enabled state
            if (masterSwitch != null && masterSwitch.equalsIgnoreCase("true")) {
                activePackage = application.packageName;
                break;
            }
        }
        return activePackage;
    }

    /**
     * Opens the enabled client's settings screen, named by its "gsma.joyn.settings.activity"
     * metadata. Does nothing if no client is enabled or the client declares no such entry.
     */
    public static void launchOtherClientSettings(Context context) {

        // Start the settings activity of the enabled joyn client
        List<ApplicationInfo> listJoynApps = getInstalledJoynClients(context);
        String enabledClient = getMultipleJoynClientEnabledName(context);
        String keySettingsActivity = "gsma.joyn.settings.activity";
        for (ApplicationInfo packageInfo : listJoynApps) {
            // Check for the enabled package
            if (!packageInfo.packageName.equals(enabledClient))
                continue;

            Bundle metaData = packageInfo.metaData;
            // Check for existence of metadata
            if (metaData == null)
                continue;

            // Check for existence of settings metadata info
            String settingsActivity = (String)metaData.get(keySettingsActivity);
            if (settingsActivity == null)
                continue;

            try {
                // The metadata value is used as an intent action, not as a class name.
                Intent intent = new Intent(settingsActivity);
                // Required because the caller may pass the application context, and starting an
                // activity from a non-activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intent);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            }
            break;
        }
    }

    /**
     * Builds a persistent, high-priority dialog. "Disable" opens the other client's settings;
     * "Continue" switches off this app's master switch.
     */
    public static DialogParams createMultipleClientsDialog(FragmentActivity activity) {
        DialogParams mMultipleClientsDialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_HIGH).dialogId("Multiple joyn clients")
                .title(activity.getString(R.string.app_name))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(activity.getString(R.string.dialog_multiple_clients))
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_disable), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, multipleClientsDialogAction())
                .addButton(activity.getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, multipleClientsDismissAction(activity))
                .build();

        return mMultipleClientsDialog;
    }

    /**
     * Creates a dialog's dismiss action when the user wants to keep the gsma
     * stack enabled
     * 
     * @param activity The activity that this dialog shall be displayed
     * @return Action that will be used when the user wants to dismiss this
     *         dialog
     */
    public static ICustomDialogAction multipleClientsDismissAction(final FragmentActivity activity) {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before the preference is changed.
                DialogManager.dismissDialog(dialog);

                // Set the master switch disabled
                Preferences.setMasterSwitchEnabled(false);
            }
        };
    }

    /**
     * Creates a dialog's action when the user wants to disable the other joyn
     * provider
     * 
     * @return Action that will be used when the user wants to disable the other
     *         joyn provider
     */
    public static ICustomDialogAction multipleClientsDialogAction() {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The application context is used because the dialog may already be gone when the
                // settings screen is launched.
                DialogManager.dismissDialog(dialog);

                // Attempt to launch the enabled client settings activity
                launchOtherClientSettings(WmcApplication.getContext());
            }
        };
    }
}
