package com.calmetra.wmc.settings.entities;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * A node of a characteristic tree: a type, its own parm entries and nested characteristics,
 * written out as XML by printXML.
 */
public class CharacteristicEntry {
    /* Type of characteristic that will be collected */
    private String mType;
    /* Param array */
    private ArrayList<ParamEntry> mParams;
    /* Sub trees arrays */
    private ArrayList<CharacteristicEntry> mCharacteristics;


    public CharacteristicEntry(String type) {
        this.mType = type;
        this.mParams = new ArrayList<ParamEntry>();
        this.mCharacteristics = new ArrayList<CharacteristicEntry>();
    }

    /**
     * Gets the type of the wanted entry
     *
     * @return Type of the entry
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the sub parameters of the entry
     *
     * @return Param array of the entry
     */
    public ArrayList<ParamEntry> getParams() {
        // The live list is returned; changes made through it change this entry.
        return mParams;
    }

    /**
     * Add the param {@code entry} to the ArrayList that stores the Param elements
     *
     * @param entry Param entry to be added
     */
    public void addParam(ParamEntry entry) {
        mParams.add(entry);
    }

    /**
     * Add the characteristic {@code entry} to the ArrayList that stores the Characteristic elements
     *
     * @param entry Characteristic entry to be added
     */
    public void addCharacteristic(CharacteristicEntry entry) {
        mCharacteristics.add(entry);
    }

    /**
     * Gets the characteristic content as a string
     *
     * @return String with all the contents of the characteristic
     */
    @Override
    public String toString() {
        String toReturn = "Type: " + mType;

        for (ParamEntry param : mParams)
            toReturn += "\n" + param + "\n";

        for (CharacteristicEntry entry : mCharacteristics)
            toReturn += "\n" + entry + "\n";

        return toReturn;
    }

    /**
     * Print the XML content of the characteristic into the given serializer
     *
     * @param serializer Serializer to be used as a writing source
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void printXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        /* Open Characteristic Tree */
        serializer.startTag("", "characteristic");
        // XmlSerializer takes attributes only between startTag and the first child, so the type is
        // written before any parm.
        serializer.attribute("", "type", mType);

        /* Print Params */
        for (ParamEntry param : mParams) {
            serializer.startTag("", "parm");
            serializer.attribute("", "name", param.getParam());
            serializer.attribute("", "value", param.getValue());
            // The overwrite attribute is written only when set; sub characteristics follow after
            // all params, nested inside this element.
            if (param.getOverwriteValue() != null)
                serializer.attribute("", "overwrite", param.getOverwriteValue());
            serializer.endTag("", "parm");
        }

        /* Print sub tree */
        for (CharacteristicEntry characteristic : mCharacteristics)
            characteristic.printXML(serializer);

        /* Close Characteristic Tree */
        serializer.endTag("", "characteristic");
    }

    /**
     * Method that searches for all regex parameters in the characteristic content
     *
     * @return Array of ParamEntry containing all regex parameters values
     */
    public ArrayList<ParamEntry> extractRegexParameters() {
        // Own params come first, then each sub characteristic in order; the returned entries are
        // the tree's own objects, so changing them changes the tree.
        ArrayList<ParamEntry> extractedParams = new ArrayList<ParamEntry>();
        /* Find Params with regex on value attribute */
        for (ParamEntry param : mParams) {
            if (param.hasValidRegex())
                extractedParams.add(param);

        }

        /* Find Regex params on sub characteristics */
        for (CharacteristicEntry characteristic : mCharacteristics) {
            ArrayList<ParamEntry> tempParams = characteristic.extractRegexParameters();
            for (ParamEntry entry : tempParams)
                extractedParams.add(entry);
        }
        return extractedParams;
    }

    /**
     * Method that recursively searches for a valid param entry in an entry content
     *
     * @param entry Param entry name
     * @return A complete ParamEntry containing the found parameter or null if the parameter does not exist on the entry
     */
    public ParamEntry findParam(String entry) {
        /* Search on current characteristic */
        for (ParamEntry param : mParams)
            if (param.getParam().equals(entry))
                return param;

        /* Search on sub characteristics */
        for (CharacteristicEntry characteristic : mCharacteristics) {
            // The current level is searched before any sub tree, so a shallow match wins over a
            // deeper one with the same name.
            ParamEntry paramEntryConfiguration = characteristic.findParam(entry);
            if (paramEntryConfiguration != null)
                return paramEntryConfiguration;
        }

        return null;
    }

    /**
     * Method that swaps the regex key of the parameters for the respective values
     *
     * @param mValues HashMap containing the parameter values keyed by regex
     *                <p/>
     *                This method iterates over all params and changes the regex key for the respective values obtained
     */
    public void swapEntry(HashMap<String, Bundle> mValues) {
        for (ParamEntry param : mParams)
            if (param.hasValidRegex()) {
                // Params whose regex has no bundle in the map are left as they are.
                String refex = param.getRegex();
                Bundle bundle = mValues.get(refex);

                if (bundle != null) {
                    // A missing "params" keeps the old value, but overwrite is always set, to
                    // false when the bundle has no "overwrite" key.
                    String newValue = bundle.getString("params");
                    boolean overwrite = bundle.getBoolean("overwrite");

                    if (newValue != null)
                        param.setValue(newValue);

                    param.setOverwriteValue(overwrite);
                }
            }

        // Every sub characteristic is updated with the same map.
        for (CharacteristicEntry characteristic : mCharacteristics)
            characteristic.swapEntry(mValues);
    }

}
