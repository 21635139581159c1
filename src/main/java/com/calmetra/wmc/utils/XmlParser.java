/*
 * Parses XML into settings data in two separate ways. readXmlLogin walks every event of a stream
 * and builds a tree of CharacteristicEntry objects from nested characteristic elements and their
 * parm/param children; parseTagLogin shares the current entry, the stack of open entries and the
 * result list through instance fields that readXmlLogin resets first. readXmlConfiguration is
 * static and only scans the direct children of a named root element for one Param element, using
 * skip to pass over every other subtree.
 */
package com.calmetra.wmc.utils;

import android.util.Xml;

import com.calmetra.wmc.settings.entities.CharacteristicEntry;
import com.calmetra.wmc.settings.entities.ParamEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {

    /**
     * TAG for Log
     */
    private final static String TAG = XmlParser.class.getSimpleName();

    //We don't use namespaces
    private static final String ns = null;


    /**
     * Innermost open characteristic element, or null at top level; always equals the top of
     * mCharacteristicStack when the stack is not empty.
     */
    private CharacteristicEntry mCurCharacteristic;
    private Stack<CharacteristicEntry> mCharacteristicStack;
    /**
     * Holds only top-level entries; nested ones are reached through their parents.
     */
    private ArrayList<CharacteristicEntry> mCharacteristics;

    /**
     * XmlPullParserException and IOException are printed and swallowed, so a broken document
     * returns the entries built up to the failure instead of throwing.
     */
    public ArrayList<CharacteristicEntry> readXmlLogin(InputStream in) {
        mCurCharacteristic = null;
        mCharacteristicStack = new Stack<>();
        mCharacteristics = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // read the stream as UTF-8
            xpp.setInput(in, "UTF-8");
            int eventType = xpp.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                parseTagLogin(xpp, eventType);
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mCharacteristics;
    }

    private void parseTagLogin(XmlPullParser xpp, int eventType) {
        switch(eventType) {
            case XmlPullParser.START_TAG:

                // Tag names match case-insensitively. For example, characteristic type A
                // containing characteristic type B adds A to the list and B as A's child.
                if(xpp.getName().equalsIgnoreCase("characteristic")){
                    String newType = xpp.getAttributeValue(null,"type");
                    CharacteristicEntry cur = new CharacteristicEntry(newType);
                    mCharacteristicStack.push(cur);

                    if(mCurCharacteristic == null){
                        mCharacteristics.add(cur);
                    }else{
                        mCurCharacteristic.addCharacteristic(cur);
                    }
                    mCurCharacteristic = cur;

                }else if(xpp.getName().equalsIgnoreCase("parm") || xpp.getName().equalsIgnoreCase("param")){
                    // Missing attributes come back as null from getAttributeValue; a param outside
                    // any characteristic is dropped.
                    ParamEntry param = new ParamEntry(xpp.getAttributeValue(null, "name"), xpp.getAttributeValue(null, "value"), xpp.getAttributeValue(null, "overwrite") );
                    if(mCurCharacteristic!=null){
                        mCurCharacteristic.addParam(param);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if(xpp.getName().equalsIgnoreCase("characteristic")){
                    // Popping and then peeking restores the parent as the current entry, so later
                    // params attach to the right level.
                    mCharacteristicStack.pop();
                    if(mCharacteristicStack.empty()){
                        mCurCharacteristic=null;
                    }else{
                        mCurCharacteristic = mCharacteristicStack.peek();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the value of the "gsma.joyn.enabled" element named Param under the root element RootConfig
     */
    public static String readXmlConfiguration(InputStream in, String RootConfig, String Param) throws XmlPullParserException, IOException {
        String boolean_param = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // nextTag moves to the first start tag, and require throws if that root is not named
        // RootConfig.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, RootConfig);
        // Other child elements, and Param elements with a different name attribute, are skipped
        // whole; the scan stops at the root's END_TAG and null is returned when no match is found.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals(Param) && "gsma.joyn.enabled".equals(parser.getAttributeValue(null, "name"))) {
                boolean_param = readboolean(parser, Param);
                break;
            }
            skip(parser);
        }

        return boolean_param;
    }

    /**
     * Called only after the caller matched the tag and name attribute, so the branch always runs.
     * The nextTag followed by the END_TAG check means the element may hold only whitespace; a
     * child element or text makes the parser throw.
     */
    private static String readboolean(XmlPullParser parser, String Param) throws IOException, XmlPullParserException {

        String link = "";
        parser.require(XmlPullParser.START_TAG, ns, Param);
        String tag = parser.getName();
        String nameValue = parser.getAttributeValue(null, "name");
        if (tag.equals(Param) && "gsma.joyn.enabled".equals(nameValue)) {
            link = parser.getAttributeValue(null, "value");
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, Param);

        return link;
    }

    /**
     * Expects the parser on a START_TAG and returns right after its matching END_TAG. For a b
     * element nested in an a element, depth goes 1, 2, 1, 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

}
