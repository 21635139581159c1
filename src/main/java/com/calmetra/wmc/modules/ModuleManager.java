/*
 * Lazily creates one shared instance, which parses the app configuration on first use, hands its
 * settings to SettingsManager and then answers queries from the parsed result. Accessors expose
 * the debug flag, themes, network white list and modules. All the argument getters go through one
 * lookup that examines the first top-level module with the given name. The typed getters convert
 * the stored string: ints fall back to -1, booleans are false unless the text reads true, and the
 * contains check needs a non-null value. initializeModules walks the top-level modules,
 * initialises each module's dependencies depth-first, then loads the module's class by name,
 * creates an instance with its no-argument constructor and calls its declared getInstance method.
 * Class names that were initialised are remembered, so a module that appears in several places
 * runs once.
 */
package com.calmetra.wmc.modules;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.settings.SettingsManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleManager {

    private static final String TAG = "ModuleManager";

    private AppConfig mAppModules;

    private Set<String> mModulesInitialized = new HashSet<>();

    private static ModuleManager sInstance;

    /**
     * The first call does all the parsing. Because parseAppModules declares no checked exception,
     * an InvalidAppConfigException from the parser leaves this method unchecked.
     */
    public static ModuleManager getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleManager();
            sInstance.parseAppModules();
        }
        return sInstance;
    }

    private void parseAppModules() {
        mAppModules = AppConfigParser.parse();
        // print runs on every parse, before the settings reach SettingsManager.
        mAppModules.print();
        SettingsManager.getInstance().setSettings(mAppModules.getSettings());
    }

    public boolean getDebugMode() {
        return mAppModules.getDebugMode();
    }

    @Deprecated
    public String getDefaultTheme() {
        return mAppModules.getAppTheme();
    }

    public List<String> getThemes() {
        return mAppModules.getThemes();
    }

    public String getNetworkWhiteList() {
        return mAppModules.getNetworkWhiteList();
    }

    public String getStringArgument(String moduleName, String argName) {
        return getArgumentByName(moduleName, argName);
    }

    /**
     * Returns -1 when the argument is missing or is not an integer, because Integer.parseInt
     * throws NumberFormatException for null too. A stored "-1" cannot be told apart from those
     * cases.
     */
    public int getIntArgument(String moduleName, String argName) {
        int argValue = -1;
        try {
            String argument = getArgumentByName(moduleName, argName);
            argValue = Integer.parseInt(argument);
        } catch (NumberFormatException ex) {
        }

        return argValue;
    }

    /**
     * A missing argument gives false, since Boolean.parseBoolean(null) is false.
     */
    public boolean isBoolArgumentEnabled(String moduleName, String argName) {
        String argument = getArgumentByName(moduleName, argName);
        return Boolean.parseBoolean(argument);
    }

    /**
     * This is a substring match. Example: with a stored value "wifi,cell", an argValue of "cell"
     * returns true, and so would "wi".
     */
    public boolean isStringArgumentEnabled(String moduleName, String argName, String argValue) {
        String argument = getArgumentByName(moduleName, argName);
        return argument != null && argument.contains(argValue);
    }

    /**
     * Only the first module with a matching name is examined. If it lacks argName, the loop breaks
     * instead of trying later modules with the same name. Dependency modules are never searched.
     */
    private String getArgumentByName(String moduleName, String argName) {

        for (Module module : mAppModules.getModules()) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            if (module.getArguments().containsKey(argName)) {
                return module.getArguments().get(argName);
            }
            break;
        }

        return null;
    }

    public List<Module> getModules() {
        return mAppModules.getModules();
    }

    public void initializeModules() {
        for (Module module : mAppModules.getModules()) {
            initializeModule(module);
        }
    }

    /**
     * Modules are keyed by class name, so two modules sharing a class initialise once. A module
     * that failed or has no getInstance is not recorded and is tried again on the next call.
     */
    private void initializeModule(Module module) {
        if (mModulesInitialized.contains(module.getClassName())) {
            return;
        }

        // Dependencies are initialised before the module itself, depth-first.
        for (Module dependency : module.getDependencies()) {
            initializeModule(dependency);
        }

        // A module without a class name has nothing to instantiate.
        if (!TextUtils.isEmpty(module.getClassName())) {
            try {
                Class<?> clazz = Class.forName(module.getClassName());
                // The class needs an accessible no-argument constructor. Otherwise the exception
                // is logged and the module is skipped.
                Object obj = clazz.newInstance();

                // Module initialization is done by the method getInstance of the module.
                for (Method method : clazz.getDeclaredMethods()) {
                    // Only methods declared by the class itself are scanned, so an inherited
                    // getInstance is not found. The first match is invoked with no arguments on
                    // the new instance, and the instance is ignored when the method is static.
                    if (method.getName().equals("getInstance")) {
                        ReportManagerAPI.log(
                                ReportManagerAPI.LogLevel.LL_DEBUG,
                                TAG,
                                "Initializing module: " + module);
                        // setAccessible lets a private getInstance be called.
                        method.setAccessible(true);
                        method.invoke(obj);
                        // The class name is recorded only after a successful invoke.
                        mModulesInitialized.add(module.getClassName());
                        break;
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged, including an exception thrown inside getInstance, which
                // arrives wrapped in InvocationTargetException. The remaining modules are still
                // initialised.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG, "Failed initializing module", ex);
            }
        }
    }
}
