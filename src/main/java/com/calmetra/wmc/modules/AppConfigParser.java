/*
 * Reads app_config.xml from the application assets with a pull parser and turns it into an
 * AppConfig. The AppConfig holds the application attributes, the enabled modules with their
 * dependencies and arguments, the enabled themes, a network white list and a tree of settings.
 * parse() runs the event loop and hands every event to parseTagModule, which branches on the event
 * type and then on the tag name. Because events arrive one at a time, the parser keeps its context
 * in static fields: which Collection or Header groups are open, whether a Dependencies block is
 * open, which module receives arguments, and which Argument or Theme start tag is still waiting
 * for its text. Settings are gathered in a static list and attached to the AppConfig only after
 * the whole document has been read.
 */
package com.calmetra.wmc.modules;

import android.text.TextUtils;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ButtonSetting;
import com.calmetra.wmc.settings.entities.CollectionSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.DividerSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.settings.entities.ListNotificationSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.SpinnerAddSetting;
import com.calmetra.wmc.settings.entities.SpinnerSetting;
import com.calmetra.wmc.settings.entities.SwitchSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleBackgroundSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.exception.InvalidAppConfigException;
import com.calmetra.wmc.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members are static, so the parser is used only through parse(), and its reading context
 * lives in the class rather than in an instance.
 */
public class AppConfigParser {

    private static final String APP_CONFIG_XML_FILENAME = "app_config.xml";
    private static final String APP_CONFIG_XML_ENCODING = "UTF-8";

    /**
     * Passed as the namespace argument of every getAttributeValue call in this parser.
     */
    private static final String NS = null;

    /**
     * Stack of the settingIds of the Collection and Header elements that are open, innermost last.
     * addSetting puts each new setting into the group named by the last entry, and each Collection
     * or Header end tag pops one entry.
     */
    private static List<String> sOpenSettingGroups = new LinkedList<>();

    /**
     * Name from the latest Argument start tag whose value has not been taken yet. The next TEXT
     * event consumes it and resets it to null.
     */
    private static String sLastArgumentName;
    /**
     * Name from the latest Theme start tag. It is cleared only when a following TEXT event parses
     * as true.
     */
    private static String sLastThemeName;
    /**
     * Set to false when a top-level enabled module opens, and set to true when a Module end tag
     * arrives outside a Dependencies block. Dependency modules are attached to the last top-level
     * module only while this is false.
     */
    private static boolean sIsLastModuleClosed;
    /**
     * True between a Dependencies start tag and its end tag. Module tags seen in this span are
     * treated as dependencies rather than as top-level modules.
     */
    private static boolean sIsDependency;
    /**
     * The enabled module whose element is currently open and receives Argument values, or null
     * when no such module is open.
     */
    private static Module sArgumentModule;

    /**
     * Top-level settings in document order. Settings nested in groups are reached through their
     * GroupSetting parents and are not stored here directly.
     */
    private static List<BaseSetting> sSettings = new ArrayList<>();

    /**
     * Reads the whole document and returns the filled AppConfig. XML errors and I/O errors are
     * both rethrown as InvalidAppConfigException carrying the underlying message, so callers
     * handle a single exception type.
     */
    public static AppConfig parse() throws InvalidAppConfigException {

        AppConfig appModules = new AppConfig();
        try {

            // The file is read from the APK assets through the application context, not from the
            // file system.
            InputStream inputStream =
                    WmcApplication.getContext().getAssets().open(APP_CONFIG_XML_FILENAME);

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName() returns the local tag name, which is the form
            // every tag comparison in parseTagModule uses.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // The stream is decoded as UTF-8, whatever encoding the XML prolog may declare.
            parser.setInput(inputStream, APP_CONFIG_XML_ENCODING);

            // The first event is START_DOCUMENT, which parseTagModule ignores through its default
            // branch.
            int eventType = parser.getEventType();
            // Every event, including whitespace TEXT between tags, is handled before the parser
            // advances. next() does not report comments or processing instructions, so those never
            // reach parseTagModule.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseTagModule(appModules, parser, eventType);
                eventType = parser.next();
            }

            // Settings are attached only after END_DOCUMENT, by which time every group has
            // received its children.
            appModules.setSettings(sSettings);

            inputStream.close();
        } catch (XmlPullParserException ex) {
            // Malformed XML stops parsing at the failing event, and no AppConfig is returned.
            throw new InvalidAppConfigException("Failed parsing app modules: "
                    + ex.getLocalizedMessage());
        } catch (IOException ex) {
            throw new InvalidAppConfigException("Failed reading app modules: "
                    + ex.getLocalizedMessage());
        }

        return appModules;
    }

    /**
     * Handles one parser event by reading attributes at the parser's current position and updating
     * either appModules or the static context. It must be called once per event in document order,
     * because start tags set up context that later TEXT events and end tags consume.
     */
    private static void parseTagModule(AppConfig appModules, XmlPullParser parser, int eventType) {

        String tag;

        switch (eventType) {
            case XmlPullParser.START_TAG:
                tag = parser.getName();
                // Application attributes are copied straight onto the AppConfig. A second
                // Application element would overwrite them.
                if ("Application".equals(tag)) {
                    String name = parser.getAttributeValue(NS, "name"),
                            version = parser.getAttributeValue(NS, "version"),
                            theme = parser.getAttributeValue(NS, "theme");
                    // A missing attribute comes back as null, and Boolean.parseBoolean(null) is
                    // false. Debug mode is therefore on only when the attribute reads true, in any
                    // case.
                    boolean debugMode = Boolean.parseBoolean(parser.getAttributeValue(NS, "debug"));
                    appModules.setAppTheme(theme);
                    appModules.setAppVersion(version);
                    appModules.setAppName(name);
                    appModules.setDebugMode(debugMode);
                } else if ("Module".equals(tag)) {
                    // enabled defaults to false when it is absent. Disabled modules are not stored
                    // and receive no arguments.
                    boolean isEnabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    // Cleared first, so Argument text under a disabled or skipped module is
                    // dropped instead of going to the previous module.
                    sArgumentModule = null;
                    if (isEnabled) {
                        String name = parser.getAttributeValue(NS, "name");
                        String className = parser.getAttributeValue(NS, "class");
                        // Module's constructor also requires the class to load as a Fragment, so
                        // visible="true" alone may still give an invisible module.
                        boolean isVisible = Boolean.parseBoolean(parser.getAttributeValue(NS, "visible"));
                        Module module = new Module(name, className, isVisible);

                        // Outside Dependencies, the module becomes a new top-level module and is
                        // marked open so that a following Dependencies block attaches to it.
                        // Inside Dependencies, it is attached only while the last top-level module
                        // is still open.
                        if (!sIsDependency) {
                            appModules.addModule(module);
                            sIsLastModuleClosed = false;
                            sArgumentModule = module;
                        } else if (!sIsLastModuleClosed) {
                            appModules.getLastModule().addDependency(module);
                            sArgumentModule = module;
                        }
                    }
                } else if ("Dependencies".equals(tag)) {
                    // Nested Dependencies blocks are not counted, so the first Dependencies end
                    // tag clears this flag.
                    sIsDependency = true;
                } else if ("Argument".equals(tag)) {
                    // Only the name is stored here. The value is the text of the next TEXT event.
                    sLastArgumentName = parser.getAttributeValue(NS, "name");
                } else if ("Theme".equals(tag)) {
                    // The theme is added later, only if its text parses as true.
                    sLastThemeName = parser.getAttributeValue(NS, "name");
                } else if ("NetworkWhiteList".equals(tag)) {
                    // The value attribute is stored as one raw string, with no splitting.
                    String list = parser.getAttributeValue(NS, "value");
                    appModules.setNetworkWhiteList(list);
                } else if ("Collection".equals(tag)) {
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");

                    // addSetting runs before the push, so a Collection nested in another
                    // Collection lands in the outer group and not in itself.
                    addSetting(new CollectionSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));

                    // Example: for <Collection settingId="c"><ToggleSetting
                    // settingId="t"/></Collection>, c goes into sSettings and "c" is pushed. t is
                    // then added to group c, and c's end tag pops the entry.
                    sOpenSettingGroups.add(settingId);
                } else if ("Header".equals(tag)) {
                    // Header follows the same steps as Collection: it is placed first, then its id
                    // is pushed so its children nest under it.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");

                    addSetting(new HeaderSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));

                    sOpenSettingGroups.add(settingId);
                } else if ("ToggleSetting".equals(tag)) {
                    // A leaf setting goes into the innermost open group, or to the top level when
                    // no group is open. A missing localizable key gives a title or subtitle id of
                    // -1.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");
                    // default_state is false unless it reads true.
                    boolean defaultValue =
                            Boolean.parseBoolean(parser.getAttributeValue(NS, "default_state"));

                    addSetting(new ToggleSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon))
                            .setDefaultValue(defaultValue));
                } else if ("ListSetting".equals(tag)) {
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");
                    // Unlike the boolean default_state values, this one is an int. A missing or
                    // non-numeric attribute throws NumberFormatException, which parse() does not
                    // catch.
                    int defaultValue =
                            Integer.parseInt(parser.getAttributeValue(NS, "default_state"));

                    addSetting(new ListSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon))
                            .setDefaultValue(defaultValue));
                } else if ("TextSetting".equals(tag)) {
                    // TextSetting is built from the common attributes only: enabled, id, title,
                    // subtitle and icon.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");

                    addSetting(new TextSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));
                } else if ("SeekBarSetting".equals(tag)) {
                    // SeekBarSetting reads no range or default attribute here; only the five
                    // common ones are set.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");

                    addSetting(new SeekBarSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));
                } else if ("CustomSetting".equals(tag)) {
                    // CustomSetting also gets just the five common attributes, and any other
                    // attribute on the element is ignored.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");

                    addSetting(new CustomSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));
                } else if ("ButtonSetting".equals(tag)) {
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    // This variable holds localizableDescriptionKey, which becomes the button's
                    // description rather than a subtitle.
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableDescriptionKey");
                    String textColor = parser.getAttributeValue(NS, "textColor");
                    String buttonBg = parser.getAttributeValue(NS, "background");
                    // externalBackground is resolved as an attribute resource.
                    // localizableExternalTitleKey is resolved as a string resource and set as the
                    // external title.
                    String backgroundColor = parser.getAttributeValue(NS, "externalBackground");
                    String externalBackgroundKey = parser.getAttributeValue(NS, "localizableExternalTitleKey");


                    // ButtonSetting gets no subtitle or icon.
                    addSetting(new ButtonSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setExternaltitle(getStringResource(externalBackgroundKey))
                            .setDescription(getStringResource(localizableSubTitleKey))
                            .setButtonTextColor(getResource(textColor))
                            .setExternalBackground(getResource(backgroundColor))
                            .setButtonResBg(getResource(buttonBg)));
                } else if ("ToggleBackgroundSetting".equals(tag)) {
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");
                    // background is resolved through getResource in the same way as icon, so both
                    // are attribute names rather than resource names.
                    String background = parser.getAttributeValue(NS, "background");
                    boolean defaultValue =
                            Boolean.parseBoolean(parser.getAttributeValue(NS, "default_state"));

                    addSetting(new ToggleBackgroundSetting().setEnabled(enabled)
                            .setBackground(getResource(background))
                            .setId(settingId)
                            .setDefaultValue(defaultValue)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon)));
                } else if ("DividerSetting".equals(tag)) {
                    // A divider reads no enabled flag, title or icon, only an id and a background.
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String background = parser.getAttributeValue(NS, "background");

                    addSetting(new DividerSetting().setId(settingId)
                            .setBackground(getResource(background)));
                } else if ("SpinnerSetting".equals(tag)) {
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String localizableExternalTitleKey =
                            parser.getAttributeValue(NS, "localizableExternalTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");
                    String background = parser.getAttributeValue(NS, "background");
                    String textColor = parser.getAttributeValue(NS, "textColor");

                    // showDropIcon is false unless it is present and reads true.
                    boolean showDropIcon =
                            Boolean.parseBoolean(parser.getAttributeValue(NS, "showDropIcon"));

                    // Text colour and background are attribute resources, while the title,
                    // subtitle and external title are string resources.
                    addSetting(new SpinnerSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon))
                            .setTextColor(getResource(textColor))
                            .setShowDropIcon(showDropIcon)
                            .setExternalTitle(getStringResource(localizableExternalTitleKey))
                            .setBackground(getResource(background)));
                } else if ("SwitchSetting".equals(tag)) {
                    // SwitchSetting has a background but no icon attribute.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String background = parser.getAttributeValue(NS, "background");
                    boolean defaultValue =
                            Boolean.parseBoolean(parser.getAttributeValue(NS, "default_state"));

                    addSetting(new SwitchSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setBackground(getResource(background))
                            .setDefaultValue(defaultValue));
                } else if ("SpinnerAddSetting".equals(tag)) {
                    // Reads the same attributes as SpinnerSetting and sets them the same way on a
                    // SpinnerAddSetting.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");
                    String localizableSubTitleKey =
                            parser.getAttributeValue(NS, "localizableSubTitleKey");
                    String localizableExternalTitleKey =
                            parser.getAttributeValue(NS, "localizableExternalTitleKey");
                    String icon = parser.getAttributeValue(NS, "icon");
                    String background = parser.getAttributeValue(NS, "background");
                    String textColor = parser.getAttributeValue(NS, "textColor");

                    boolean showDropIcon =
                            Boolean.parseBoolean(parser.getAttributeValue(NS, "showDropIcon"));

                    addSetting(new SpinnerAddSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey))
                            .setSubTitle(getStringResource(localizableSubTitleKey))
                            .setIcon(getResource(icon))
                            .setTextColor(getResource(textColor))
                            .setShowDropIcon(showDropIcon)
                            .setExternalTitle(getStringResource(localizableExternalTitleKey))
                            .setBackground(getResource(background)));
                } else if ("ListNotificationSetting".equals(tag)) {
                    // Only enabled, id and title are read for ListNotificationSetting.
                    boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(NS, "enabled"));
                    String settingId = parser.getAttributeValue(NS, "settingId");
                    String localizableTitleKey =
                            parser.getAttributeValue(NS, "localizableTitleKey");

                    addSetting(new ListNotificationSetting().setEnabled(enabled)
                            .setId(settingId)
                            .setTitle(getStringResource(localizableTitleKey)));
                }
                // Any other start tag is ignored.
                break;
            case XmlPullParser.END_TAG:
                tag = parser.getName();
                // Each Collection or Header end tag pops the last entry. The isEmpty check stops a
                // stray end tag from throwing on an empty list.
                if ("Collection".equals(tag) || "Header".equals(tag)) {
                    if (!sOpenSettingGroups.isEmpty()) {
                        sOpenSettingGroups.remove(sOpenSettingGroups.size() - 1);
                    }
                }
                else if ("Dependencies".equals(tag)) {
                    sIsDependency = false;
                    // When Dependencies closes, argument text goes back to the enclosing top-level
                    // module if it is still open. Arguments placed after the Dependencies block
                    // therefore still reach it.
                    sArgumentModule = sIsLastModuleClosed ? null : appModules.getLastModule();
                } else if ("Module".equals(tag)) {
                    // Closing any Module stops argument capture. A dependency's end tag clears it
                    // too, until the Dependencies end tag restores the parent.
                    sArgumentModule = null;
                    // A dependency's end tag must not close the parent. If it did, the
                    // sIsLastModuleClosed check would drop any later sibling dependencies.
                    if (!sIsDependency) {
                        sIsLastModuleClosed = true;
                    }
                }
                break;
            case XmlPullParser.TEXT:
                // next() reports whitespace between tags as TEXT. An Argument value is the first
                // TEXT after its start tag, so an empty <Argument name="x"/> takes the following
                // whitespace as its value. The value goes to the open enabled module, if any.
                // Argument text is checked before Theme text.
                if (!TextUtils.isEmpty(sLastArgumentName)) {
                    String value = parser.getText();
                    if (sArgumentModule != null) {
                        sArgumentModule.addArgument(sLastArgumentName, value);
                    }
                    // Cleared even when no module is open, so the value is discarded rather than
                    // kept for a later module.
                    sLastArgumentName = null;
                } else if (!TextUtils.isEmpty(sLastThemeName) &&
                        Boolean.parseBoolean(parser.getText())) {
                    appModules.addTheme(sLastThemeName);
                    sLastThemeName = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Add the setting into the list of settings.
     *
     * @param setting The setting to be added.
     * @return true if the setting was added, false otherwise.
     */
    private static boolean addSetting(BaseSetting setting) {
        // Places the setting at the top level when no group is open. Otherwise it searches the
        // tree for the innermost open group by id. A false result means no group with that id was
        // found and the setting is dropped; the caller in parseTagModule ignores the result.
        boolean result;

        if (sOpenSettingGroups.isEmpty()) {
            sSettings.add(setting);
            result = true;
        } else {
            // Only the innermost open group receives the setting. Outer groups hold it indirectly
            // through the tree.
            String groupId = sOpenSettingGroups.get(sOpenSettingGroups.size() - 1);
            result = addSetting(sSettings, groupId, setting);
        }

        return result;
    }

    /**
     * Add the setting into the list of settings for the right group.
     *
     * @param settings The list of settings to be traversed.
     * @param groupId  The group id
     * @param setting  The setting to be added.
     * @return true if the setting was added, false otherwise.
     */
    private static boolean addSetting(List<BaseSetting> settings, String groupId,
                                      BaseSetting setting) {
        // Depth-first search in list order. Each group's id is checked before its own children are
        // searched, and the first match wins.
        for (BaseSetting s : settings) {
            // Non-group settings have no children and are skipped.
            if (s.getType().isGroup()) {
                GroupSetting group = (GroupSetting) s;
                if (group.getId().equals(groupId)) {
                    group.addSetting(setting);
                    return true;
                } else if (addSetting(group.getSettings(), groupId, setting)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get string resource from the application's package, or -1 if the name is empty.
     *
     * @param name Resource name
     * @return Resource id.
     */
    private static int getStringResource(String name) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        String packageName = WmcApplication.getContext().getPackageName();
        // getIdentifier returns 0 when no string resource has that name, so an unknown key gives 0
        // rather than -1.
        return WmcApplication.getContext().getResources().getIdentifier(name, "string", packageName);
    }

    /**
     * Get resource from attribute name.
     *
     * @param name Attribute resource name
     * @return Resource id.
     */
    private static int getResource(String name) {
        // Unlike getStringResource, a null or empty name is not screened here and is passed
        // straight to Utils.getAttrResourceByName.
        return Utils.getAttrResourceByName(WmcApplication.getContext(), name);
    }
}
