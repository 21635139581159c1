/*
 * Holds one configured module: its name, a class name, a visibility flag, string arguments keyed
 * by name, and a list of dependency modules. The constructor checks the class by reflection, so a
 * module is visible only when it was declared visible and its class loads and is a support-library
 * Fragment. AppConfigParser fills in arguments and dependencies while it reads the XML.
 * ModuleManager reads them to look up arguments and to initialise dependencies before the module
 * itself.
 */
package com.calmetra.wmc.modules;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Module {

    private String mName;
    private String mClassName;
    private boolean mVisible = false;

    /**
     * Argument values keyed by name. A repeated name keeps the last value put.
     */
    private Map<String, String> mArguments = new HashMap<>();
    private List<Module> mDependencies = new ArrayList<>();

    public Module(String name, String className, boolean visible) {
        mName = name;
        mClassName = className;
        // Example: visible=true with a class name that cannot be found gives false, because
        // isFragmentClass catches the lookup failure and returns false.
        mVisible = visible && isFragmentClass();
    }

    /**
     * Verify if the module class is a Fragment.
     *
     * @return True if the module class is a Fragment.
     */
    private boolean isFragmentClass() {
        boolean result = false;

        if (!TextUtils.isEmpty(mClassName)) {
            try {
                // Class.forName loads and initialises the class, so its static initialisers run
                // while the Module is being constructed.
                result = Fragment.class.isAssignableFrom(Class.forName(mClassName));
            } catch (Exception ex) {
            }
        }

        return result;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getClassName() {
        return mClassName;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * setVisible bypasses the Fragment check made by the constructor.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public Map<String, String> getArguments() {
        return mArguments;
    }

    public void setArguments(Map<String, String> arguments) {
        mArguments = arguments;
    }

    public void addArgument(String argName, String argValue) {
        mArguments.put(argName, argValue);
    }

    public List<Module> getDependencies() {
        return mDependencies;
    }

    public void setDependencies(List<Module> dependencies) {
        mDependencies = dependencies;
    }

    public void addDependency(Module dependency) {
        mDependencies.add(dependency);
    }

    @Override
    public String toString() {
        return "Name=" + mName + ", Class=" + mClassName;
    }
}
