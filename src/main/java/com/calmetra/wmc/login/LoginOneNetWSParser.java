/*
 * Turns an XML document of user terminal, company, hunt group and monitored queue data into a list
 * of OneNetPhoneNumber entries, one for each section that closes with a usable number.
 * readXmlOneNetPhoneNumbers passes every pull-parser event to parseNumber, which runs a small
 * state machine on static fields. mLastStartTag holds the open section and tagName the element
 * whose text is expected, while number, fac, groupName and userTerminalType gather values. When a
 * section's closing tag arrives, one of the create methods turns the gathered values into an entry
 * and clearAllValues resets them for the next. All of this state is static and shared, so one
 * parse must finish before another starts.
 */
package com.calmetra.wmc.login;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.vodafone.ephoneonenet.R;

public class LoginOneNetWSParser {

    private static final String TAG = "LoginOneNetWSParser";

    /**
     * Every name below is matched with equalsIgnoreCase, so letter case in the XML does not
     * matter; FAC is read both as an attribute of Terminal and as an element of its own.
     */
    private static final String USERTERMINALS = "UserTerminals";
    private static final String TERMINAL = "Terminal";
    private static final String TYPE = "type";
    private static final String FAC = "FAC";

    private static final String COMPANY = "Company";

    private static final String MONITOREDQUEUES = "MonitoredQueues";

    private static final String MYMUHUNTGROUP = "MyMUHuntGroup";
    private static final String MUHUNTGROUP = "MUHuntGroup";
    private static final String NAME = "Name";

    private static final String MUHUNTGROUPNAME = "MUHuntGroupName";

    private static final String PHONENUMBER = "PhoneNumber";
    private static final String MAINNUMBER = "MainNumber";

    //name of the XML tag currently processing
    private static String tagName = "";

    //last tag that started
    private static String mLastStartTag = "";

    //terminal type attribute
    private static String userTerminalType;
    //FAC value
    private static String fac;
    /**
     * Latest number taken from Terminal, MainNumber or PhoneNumber text after getParsedNumber;
     * null when that text was empty or too short, and then the closing tag creates no entry.
     */
    private static String number;
    //company/hunt group name
    private static String groupName;

    /**
     * Result list, replaced at the start of each call and filled in document order as sections
     * close.
     */
    private static ArrayList<OneNetPhoneNumber> mNumbers;

    /**
     * Set on each call so the label helpers can read string resources while the parse runs.
     */
    private static Context mContext;

    /**
     * XmlPullParserException and IOException are printed and not rethrown, so a malformed document
     * returns the entries built before the error. XmlString must not be null: getBytes would
     * throw, and that exception is not caught.
     */
    public static ArrayList<OneNetPhoneNumber> readXmlOneNetPhoneNumbers(Context context, String XmlString) {
        mNumbers = new ArrayList<>();

        mContext = context;

        try {
            //create XmlPullParser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // The string is encoded to UTF-8 bytes and the parser is given the same encoding, so
            // the characters read back match the input.
            xpp.setInput(new ByteArrayInputStream(XmlString.getBytes("UTF-8")),"UTF-8");

            // The first event is START_DOCUMENT, which parseNumber ignores; the loop then passes
            // every later event except END_DOCUMENT.
            int eventType = xpp.getEventType();

            // cycle through the xml and parse numbers
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseNumber(xpp, eventType);
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mNumbers: " + mNumbers.toString());

        //return list
        return mNumbers;
    }

    /**
     * Handles one parser event: tracks the current section, collects the values
     * and creates the numbers when a section ends.
     */
    private static void parseNumber(XmlPullParser xpp, int eventType) {
        switch (eventType) {
            case XmlPullParser.START_TAG: //we start the process of numbers

                //get name of the tag
                tagName = xpp.getName();

                // Only the four section tags set mLastStartTag; closing tags are acted on only
                // while one of them is open.
                if(tagName.equalsIgnoreCase(USERTERMINALS)) { //process user terminals

                    mLastStartTag = tagName;

                } else if(tagName.equalsIgnoreCase(TERMINAL)) {

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );
                    // Terminal carries its type and FAC as attributes, read here; its number
                    // arrives later as text.
                    processTerminal(xpp);

                } else if(tagName.equalsIgnoreCase(COMPANY)) { //process company/hunt group

                    mLastStartTag = tagName;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(MYMUHUNTGROUP)) { //process company/hunt group

                    // MyMUHuntGroup only records tagName and leaves mLastStartTag as it was.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(MUHUNTGROUP)) { //process company/hunt group

                    mLastStartTag = tagName;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(NAME)) { //process company/hunt group

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(MAINNUMBER)) { //process company/hunt group

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(FAC)) { //process company/hunt group

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );

                } else if(tagName.equalsIgnoreCase(MONITOREDQUEUES)) { //process monitored queue numbers

                    mLastStartTag = tagName;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "START_TAG process " + tagName );
                }

                break;

            case XmlPullParser.END_TAG:
                //get name of the tag
                tagName = xpp.getName();
                // When mLastStartTag is empty, for example between sections, this whole block is
                // skipped and no closing tag creates anything.
                if(mLastStartTag.equalsIgnoreCase(USERTERMINALS) || mLastStartTag.equalsIgnoreCase(COMPANY) ||
                        mLastStartTag.equalsIgnoreCase(MUHUNTGROUP) || mLastStartTag.equalsIgnoreCase(MONITOREDQUEUES)) {  //inside a known section

                    if(tagName.equalsIgnoreCase(USERTERMINALS)) { //process user terminals

                        mLastStartTag = "";

                    } else if(tagName.equalsIgnoreCase(TERMINAL)) {

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );

                        // The entry is built before clearAllValues so the terminal's number, FAC
                        // and type reach it; swapping the two calls would leave number null and
                        // log an error instead.
                        createUserTerminalNumber();
                        clearAllValues();

                    } else if(tagName.equalsIgnoreCase(COMPANY)) { //process company/hunt group

                        mLastStartTag = "";
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );
                        // Company gives one entry built from the number and FAC collected since
                        // the section opened.
                        createCompanyNumber();
                        clearAllValues();

                    } else if(tagName.equalsIgnoreCase(MYMUHUNTGROUP)) { //process company/hunt group

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );

                    } else if(tagName.equalsIgnoreCase(MUHUNTGROUP)) { //process company/hunt group

                        mLastStartTag = "";
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );
                        // Inside MUHuntGroup a PhoneNumber close creates nothing, so its number,
                        // or a MainNumber one, stays in number until here; the last such text
                        // before this tag wins.
                        createHuntGroupNumber();
                        clearAllValues();

                    } else if(tagName.equalsIgnoreCase(MONITOREDQUEUES)) { //process monitored queue numbers

                        mLastStartTag = "";
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );
                        // Closing MonitoredQueues adds nothing itself; each queue entry was
                        // already added when its PhoneNumber closed.
                        clearAllValues();

                    } else if(tagName.equalsIgnoreCase(PHONENUMBER)) {

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "END_TAG process " + tagName );

                        // PhoneNumber is used by hunt group too, so it is only a queue number outside of it
                        if(!mLastStartTag.equalsIgnoreCase(MUHUNTGROUP)) {
                           // This applies in any open section except MUHuntGroup, Company and
                           // UserTerminals included.
                           createMonitoredQueuePhoneNumber();
                           clearAllValues();
                        }
                    }
                }
                // Cleared so that the whitespace between a closing tag and the next tag is not
                // read as element text. After "<MainNumber>212345678</MainNumber>", the newline
                // and indentation before "</Company>" would otherwise be parsed again. That would
                // set number to null if the whitespace was shorter than nine characters, or to a
                // slice of whitespace if it was longer.
                tagName = "";
                break;

            case XmlPullParser.TEXT:

                // Text is routed by tagName, the most recent start tag, and each matching text
                // replaces the earlier value, so only the latest number, name or FAC is kept.
                if(tagName != null && tagName.equalsIgnoreCase(TERMINAL)) {

                    number = getParsedNumber(xpp.getText());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " number: " + number );

                } else if(tagName.equalsIgnoreCase(NAME)) {

                    groupName = xpp.getText();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " name: " + groupName );

                } else if(tagName.equalsIgnoreCase(MAINNUMBER)) {

                    number = getParsedNumber(xpp.getText());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " number: " + number );

                } else if(tagName.equalsIgnoreCase(FAC)) {

                    fac = xpp.getText();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " fac: " + fac );

                } else if(!tagName.equalsIgnoreCase(MUHUNTGROUP)) {

                    if(tagName.equalsIgnoreCase(MUHUNTGROUPNAME)) {

                        groupName = xpp.getText();
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " huntgroupname: " + groupName );

                    } else if(tagName.equalsIgnoreCase(PHONENUMBER)) {

                        number = getParsedNumber(xpp.getText());
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "TEXT process " + tagName + " number: " + number );

                    }
                }

                break;
        }
    }

    //create hunt group phone number
    private static void createHuntGroupNumber() {

        // The label is the group name in parentheses, and no terminal type is passed.
        if (!TextUtils.isEmpty(number)) {
            OneNetPhoneNumber onenetnumber = new OneNetPhoneNumber(number, fac, "(" + groupName + ")", null);
            mNumbers.add(onenetnumber);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR Creating onenet huntgroup number phoneNumber is NULL");
        }
    }

    //create monitored queue phone number
    private static void createMonitoredQueuePhoneNumber() {

        // A queue entry carries only the number; FAC, label and type are null.
        if (!TextUtils.isEmpty(number)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "queue number: " + number);
            QueuePhoneNumber onenetnumber = new QueuePhoneNumber(number, null, null, null);
            mNumbers.add(onenetnumber);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR Creating onenet monitored number phoneNumber is NULL");
        }
    }

    //create company phone number
    private static void createCompanyNumber() {

        if (!TextUtils.isEmpty(number)) {
            // The label is the call_company string, upper-cased with the default locale, so its
            // text follows the device language.
            OneNetPhoneNumber onenetnumber = new OneNetPhoneNumber(number, fac, "(" + mContext.getString(R.string.call_company).toUpperCase() + ")", null);
            mNumbers.add(onenetnumber);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR Creating onenet company number phoneNumber is NULL");
        }
    }

    //get values from terminal
    private static void processTerminal(XmlPullParser xpp) {

        // getAttributeValue returns null for an absent attribute, so a Terminal without type or
        // FAC leaves those values null unless FAC element text sets fac later.
        userTerminalType = xpp.getAttributeValue(null, TYPE);
        fac = xpp.getAttributeValue(null, FAC);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "userTerminalType: " + userTerminalType + " FAC: " + fac + " number: " + number);
    }

    private static void createUserTerminalNumber() {

        if (!TextUtils.isEmpty(number)) {
            // The label reflects whether the number is mobile, and the terminal's type attribute
            // is passed through.
            OneNetPhoneNumber onenetnumber = new OneNetPhoneNumber(number, fac, getDescriptionString(number), userTerminalType);
            mNumbers.add(onenetnumber);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR Creating onenet number phoneNumber is NULL");
        }
    }

    /**
     * Resets only the gathered values; tagName and mLastStartTag are managed by parseNumber.
     */
    private static void clearAllValues() {
        userTerminalType = null;
        fac = null;
        number = null;
        groupName = null;
    }

    /**
     * A number counts as mobile when the first of its last nine characters is 9. "912345678" and
     * "+351912345678" give true, while "212345678", empty text and anything shorter than nine
     * characters give false.
     */
    private static boolean isMobile(String number) {

        boolean result = false;

        if (!TextUtils.isEmpty(number)) {
            if (number.length() == 9 && number.startsWith("9")) {
                result = true;
            } else if (number.length()>9 && number.substring(number.length()-9).startsWith("9")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Wraps the mobile or fix string, chosen by isMobile, in parentheses. It returns null for an
     * empty number, but the only caller here passes non-empty numbers.
     */
    private static String getDescriptionString(String number) {

        String description;

        if (TextUtils.isEmpty(number)) {
            description = null;
        } else {
            description = "(";

            if (isMobile(number)) {
                description += mContext.getString(R.string.mobile);
            } else {
                description += mContext.getString(R.string.fix);
            }

            description += ")";
        }

        return description;
    }

    /**
     * "PC" values are kept whole. Text of nine characters or more keeps its last nine:
     * "+351912345678" and "912345678" both give "912345678". Empty text, or text of fewer than nine
     * characters, gives null, and no entry is created from it.
     */
    private static String getParsedNumber(String text) {

        String number = null;

        if (TextUtils.isEmpty(text)) {
            //do nothing
        } else if(text.startsWith("PC")) {
            // The PC check comes before the length check, so a PC value shorter than nine
            // characters, such as "PC12", is still kept.
            number = text;
        } else {
            if (text.length() >= 9) {
                number = text.substring(text.length()-9);
            }
        }

        return number;
    }
}
