/*
 * Parses one configuration parameter whose value embeds a bracketed descriptor of the form
 * displayName|position|type[|default[|help]]. An optional overwrite string can embed a similar
 * descriptor for an override checkbox. The constructor extracts the bracketed text with
 * processRegex, splits it and fills the display fields. It marks the entry invalid when there are
 * too few or too many parts, the position is not an integer or the type is unknown. setValue later
 * writes a new value back in place of the bracketed descriptor, and setOverwriteValue records the
 * checkbox as "1" or "0".
 */
package com.calmetra.wmc.settings.entities;

/**
 * Parameter entry model with all the settings.
 *
 */
public class ParamEntry {

    /**
     * Type enum.
     *
     */
    public enum Type {
        STRING,
        INTEGER,
        BOOLEAN,
        INVALID
    }

    private Type type;
    private int position;
    private String displayName;
    private String regex;
    private String mParam;
    private String mValue;
    private String mOverwriteValue;
    private boolean hasValidRegex;
    private String mDefaultConfigValue;
    private String mParamHelpText;
    private String overwriteRegex;
    private boolean mShowOverrideCheckbox;
    private String mOverwriteHelpText;

    public ParamEntry(String param, String value, String overwrite) {
        mParam = param;
        mValue = value;
        mOverwriteValue = overwrite;

        // processRegex must run first because the split below reads the regex field it fills; it
        // reads mValue, so the value must not be null.
        processRegex();
        if ( !regex.equalsIgnoreCase("") ) {
            // Example: value "t=[Timeout|2|integer|30|Seconds]" gives five parts, so displayName
            // is Timeout, position 2, type INTEGER, default 30 and help Seconds. String.split
            // drops trailing empty parts, so "A|1|string||" yields only three.
            String[] splitedRegex = regex.split("\\|");
            if (splitedRegex.length > 2 && splitedRegex.length < 6) {
                hasValidRegex = true;
                displayName = splitedRegex[0];

                try {
                    position = Integer.parseInt(splitedRegex[1]);
                } catch (Exception e) {
                    // A bad position clears the flag but parsing continues, so type, default and
                    // help are still filled.
                    hasValidRegex = false;
                    e.printStackTrace();
                }


                if (splitedRegex[2].equalsIgnoreCase("string")) {
                    type = Type.STRING;
                } else if (splitedRegex[2].equalsIgnoreCase("integer")) {
                    type = Type.INTEGER;
                } else if (splitedRegex[2].equalsIgnoreCase("bool")) {
                    type = Type.BOOLEAN;
                } else {
                    type = Type.INVALID;
                    hasValidRegex = false;
                }

                if ( splitedRegex.length >= 4 ) {
                    mDefaultConfigValue = splitedRegex[3];
                } else {
                    mDefaultConfigValue = null;
                }

                if ( splitedRegex.length >= 5 ) {
                    mParamHelpText = splitedRegex[4];
                } else {
                    mParamHelpText = null;
                }

                // Without an overwrite string no checkbox is shown and the overwrite help text
                // stays null.
                if ( mOverwriteValue != null ) {
                    processOverwriteRegex();
                } else {
                    mShowOverrideCheckbox = false;
                }
            } else {
                hasValidRegex = false;
            }
        } else {
            hasValidRegex = false;
        }
    }

    /**
     * Process overwrite regex.
     */
    private void processOverwriteRegex() {
        int first = mOverwriteValue.indexOf("[");
        int last = mOverwriteValue.lastIndexOf("]");

        // Requires at least one character between the first '[' and the last ']', so "[]" or a
        // missing bracket leaves the overwrite value as given.
        if(first != -1 && last != -1 && first+1 < last) {
            String inputRegex = mOverwriteValue.substring(first+1,last);
            String[] splitedRegex = inputRegex.split("\\|");

            if (splitedRegex.length > 2 && splitedRegex.length < 6) {
                mShowOverrideCheckbox = true;
                // A fourth part of "true" (any case) or "1" becomes "true", and any other fourth
                // part, or none, becomes "false". Example: "[X|1|bool|1|Help]" gives "true" and
                // help text Help.
                if (splitedRegex.length > 3) {
                    if ( splitedRegex[3].equalsIgnoreCase("true") || splitedRegex[3].equals("1") ) {
                        mOverwriteValue = Boolean.TRUE.toString();
                    } else {
                        mOverwriteValue = Boolean.FALSE.toString();
                    }
                } else {
                    mOverwriteValue = Boolean.FALSE.toString();
                }

                if ( splitedRegex.length > 4 ) {
                    mOverwriteHelpText = splitedRegex[4];
                } else {
                    mOverwriteHelpText = null;
                }
            }
        }
    }

    public String getParam() {
        return mParam;
    }

    public String getValue() {
        return mValue;
    }

    private void processRegex() {
        char element;
        boolean canAdd = false;
        regex = "";

        // Collects the characters between '[' and ']'; with several bracket pairs their contents
        // are joined, so "a[x]b[y]" gives "xy".
        for (int i = 0; i < mValue.length(); i++) {
            element = mValue.charAt(i);
            switch (element) {
                case '[':
                    canAdd = true;
                    break;
                case ']':
                    canAdd = false;
                    break;

                default:
                    if ( canAdd ) {
                        regex += element;
                    }
                    break;
            }
        }
    }

    public boolean hasValidRegex() {
        return hasValidRegex;
    }

    public int getPosition() {
        return position;
    }

    public Type getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setValue(String newValue) {
        String valueToStore = "";
        char element;
        boolean canAdd = true;

        // Each bracketed section is replaced by newValue and text outside brackets is kept, so
        // "t=[Timeout|2|integer]" with "45" becomes "t=45".
        for (int i = 0; i < mValue.length(); i++) {
            element = mValue.charAt(i);
            switch (element) {
                case '[':
                    canAdd = false;
                    valueToStore += newValue;

                    break;
                case ']':
                    canAdd = true;
                    break;

                default:
                    if ( canAdd ) {
                        valueToStore += element;
                    }
                    break;
            }
        }
        mValue = valueToStore;
    }

    public void setOverwriteValue(boolean overwrite) {
        // Only changes the value when the constructor found a valid overwrite descriptor, and it
        // then stores "1" or "0" rather than the "true" or "false" the constructor wrote.
        if ( mOverwriteValue != null && mShowOverrideCheckbox ) {
            if (overwrite) {
                mOverwriteValue = "1";
            } else {
                mOverwriteValue = "0";
            }
        }
    }

    public String getRegex() {
        return regex;
    }

    public String getDefaultValue() {
        return mDefaultConfigValue;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultConfigValue = defaultValue;
    }

    public boolean isShowOverrideCheckbox() {
        return mShowOverrideCheckbox;
    }

    public String getOverwriteValue() {
        return mOverwriteValue;
    }

    public String getParamHelpText() {
        return mParamHelpText;
    }

    public String getOverwriteHelpText() {
        return mOverwriteHelpText;
    }

    @Override
    public String toString() {
        return "Param: " + mParam + " | Value: " + mValue + "\n";
    }
}
