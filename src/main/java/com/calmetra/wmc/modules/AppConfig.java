/*
 * Holds the app's configuration: name, version, theme, debug flag, network white list, and lists
 * of modules, themes and settings. Values are filled through the constructor, setters and the add
 * methods, and read back through getters. print writes the header fields to the log every time,
 * and the modules, themes and settings only when debug mode is on. Grouped settings are printed
 * recursively, with a row of dashes whose length equals the nesting depth.
 */
package com.calmetra.wmc.modules;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppConfig {
    private static final String TAG = "Modules";

    private String mAppName;
    private String mAppVersion;
    private String mAppTheme;
    private boolean mDebugMode;
    private String mNetworkWhiteList;
    /**
     * The lists start empty, so the add methods work without a prior setter call.
     */
    private List<Module> mModules = new LinkedList<Module>();
    private List<String> mThemes = new LinkedList<String>();
    private List<BaseSetting> mSettings = new LinkedList<>();

    public AppConfig() {
    }

    public AppConfig(String appName, String appVersion, String appTheme, boolean debugMode) {
        this.mAppName = appName;
        this.mAppVersion = appVersion;
        this.mAppTheme = appTheme;
        this.mDebugMode = debugMode;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        this.mAppVersion = appVersion;
    }

    public String getAppTheme() {
        return mAppTheme;
    }

    public void setAppTheme(String appTheme) {
        this.mAppTheme = appTheme;
    }

    public boolean getDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.mDebugMode = debugMode;
    }

    public String getNetworkWhiteList() {
        return mNetworkWhiteList;
    }

    public void setNetworkWhiteList(String networkWhiteList) {
        this.mNetworkWhiteList = networkWhiteList;
    }

    public List<Module> getModules() {
        return mModules;
    }

    /**
     * Throws IndexOutOfBoundsException when no module has been added, because get(-1) is called.
     */
    public Module getLastModule() {
        return mModules.get(mModules.size() - 1);
    }

    /**
     * Replaces the list; addModule then appends to the list passed in here.
     */
    public void setModules(List<Module> modules) {
        this.mModules = modules;
    }

    public void addModule(Module module) {
        this.mModules.add(module);
    }

    public List<String> getThemes() {
        return mThemes;
    }

    public void setThemes(List<String> themes) {
        this.mThemes = themes;
    }

    public void addTheme(String theme) {
        this.mThemes.add(theme);
    }

    public List<BaseSetting> getSettings() {
        return mSettings;
    }

    public void setSettings(List<BaseSetting> mSettings) {
        this.mSettings = mSettings;
    }

    public void addSetting(BaseSetting setting) {
        this.mSettings.add(setting);
    }

    public void print() {
        printHeaderInfo();

        // Only the header lines are logged when debug mode is off.
        if (getDebugMode()) {
            for (Module module : getModules()) {
                printModule(module);
            }

            for (String theme : getThemes()) {
                printTheme(theme);
            }

            for (BaseSetting setting : getSettings()) {
                printSetting(setting);
            }
        }
    }

    private void printHeaderInfo() {
        print("[AppName: " + getAppName() + "]");
        print("[AppVersion: " + getAppVersion() + "]");
        print("[AppTheme: " + getAppTheme() + "]");
        print("[DebugMode: " + getDebugMode() + "]");
    }

    private void printModule(Module module) {
        print("[Modules] " + module.toString());
        for (Module dependency : module.getDependencies()) {
            // Dependencies and arguments are marked with depth 1, which gives a "- " prefix.
            print(getLevelIndexIndicator(1) + "[Dependencies] " + dependency.toString());
        }
        for (Map.Entry<String, String> argment : module.getArguments()
                .entrySet()) {
            print(getLevelIndexIndicator(1) + "[Arguments] Key=" + argment.getKey() + ", Value=" +
                    argment.getValue());
        }
    }

    private void printTheme(String theme) {
        print("[Themes] " + theme);
    }

    private void printSetting(BaseSetting setting) {
        printSetting(0, setting);
    }

    /**
     * Depth grows by one per group level, so a setting inside a group inside a group is printed
     * with level 2, giving "-- ".
     */
    private void printSetting(int level, BaseSetting setting) {
        print("[Settings] " + getLevelIndexIndicator(level) + setting.toString());
        // The cast depends on isGroup returning true only for GroupSetting instances.
        if (setting.getType().isGroup()) {
            for (BaseSetting groupSetting : ((GroupSetting) setting).getSettings()) {
                printSetting(level + 1, groupSetting);
            }
        }
    }

    private void print(String msg) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, msg);
    }

    /**
     * The loop runs level times and then adds a space, so level 1 gives "- " and level 3 gives
     * "--- ". Level 0 returns an empty string with no space. A negative level skips the loop and
     * returns just " ".
     */
    private CharSequence getLevelIndexIndicator(int level) {
        if (level == 0) {
            return "";
        }

        StringBuilder indicator = new StringBuilder();

        for (int i = level - 1; i >= 0; i--) {
            indicator.append("-");
        }

        indicator.append(" ");

        return indicator;
    }
}
