/*
 * Loads the theme's emoticon, emoji and sticker sets into one shared instance and turns matching
 * text into inline images. loadElements builds everything in order: text emoticons, one list per
 * emoji category, the recent set, then stickers found under the app's files directory. Every
 * expression is also indexed in a Trie so that messages can be scanned for matches. The scanning
 * methods walk the Trie forward from an index, and replaceEmoticonsWithImages puts an ImageSpan
 * over each match that is not inside a link. Recent picks live in an LRU cache that is restored
 * from and saved to preferences as one underscore-joined string.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.WebView;

import com.calmetra.wmc.components.Emoticon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.vodafone.ephoneonenet.R;

public class EmoticonManager {
    private static final String TAG = "EmoticonManager";

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static EmoticonManager mInstance = null;
    /**
     * Resource id of the theme array last loaded, -1 before the first load; loadElements rebuilds
     * only when the theme gives a different id.
     */
    private int mCurrentEmoticonsArrayId = -1;

    /**
     * Maps every expression of every emoticon and emoji to its Emoticon, so an emoticon with three
     * expressions has three entries.
     */
    private Trie<Emoticon> mEmoticonTrie = new Trie<Emoticon>();
    /**
     * One list per category in load order: text emoticons first, then each emoji category, then
     * stickers last. Recents are kept separately, not in this list.
     */
    private List<List<Emoticon>> mEmoticonMatrix = new ArrayList<List<Emoticon>>();
    /**
     * Tab icon resource ids. The recent tab, when present, is inserted at index 0, so this list
     * can be one entry longer than the matrix.
     */
    private List<Integer> mEmoticonsArrayTabs = new ArrayList<Integer>();
    private LruCache<String, Emoticon> mRecentEmoticons = new LruCache<String, Emoticon>(Values.NUMBER_OF_RECENT_EMOTICONS) {
        @Override
        protected int sizeOf(String key, Emoticon value) {
            // Counting each entry as size 1 makes the capacity a count of emoticons, so the least
            // recently used one is evicted once NUMBER_OF_RECENT_EMOTICONS is exceeded.
            return 1;
        }
    };

    private EmoticonManager() {

    }

    /**
     * Return an instance of emoticon manager, loading the elements of the current theme
     */
    public static EmoticonManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EmoticonManager();
        }
        // Called on every request, but loadElements only rebuilds when the theme's array differs
        // from the loaded one, so repeat calls under the same theme cost one attribute lookup.
        mInstance.loadElements(context);
        return mInstance;
    }

    private void storeEmoticon(Emoticon emoticon) {
        String[] expressions = emoticon.getExpressions();

        for (int i = 0; i < expressions.length; i++) {
            mEmoticonTrie.add(expressions[i], emoticon);
        }
    }

    private void storeEmoticonList(List<Emoticon> emoticonList) {
        mEmoticonMatrix.add(emoticonList);
    }

    private void loadElements(Context context) {
        Resources resources = context.getResources();
        TypedValue outValue = new TypedValue();

        context.getTheme().resolveAttribute(
                R.attr.emoticonsArray, outValue, true);

        int themeEmoticonsArrayId = outValue.resourceId;

        // A theme whose array is already loaded leaves all state untouched.
        if (themeEmoticonsArrayId != -1 && themeEmoticonsArrayId != mCurrentEmoticonsArrayId) {
            mCurrentEmoticonsArrayId = themeEmoticonsArrayId;

            // Clear content
            clearContent();

            int emoticonsArrayResourceId = outValue.resourceId;
            // Get array
            TypedArray emoticonsArray = resources.obtainTypedArray(emoticonsArrayResourceId);

            List<Emoticon> listOfEmoticon = new ArrayList<Emoticon>();
            // Entry 0 describes the tab icon. Every later entry is an emoticon whose expressions
            // go into the Trie even when the list already holds an equal emoticon.
            for (int i = 0; i < emoticonsArray.length(); i++) {
                int emoticonId = emoticonsArray.getResourceId(i, -1);

                if (emoticonId != -1 && i == 0) {
                    storeTabIcon(context.getResources(), emoticonId);
                } else if (emoticonId != -1) {
                    Emoticon emoticon = loadEmoticonWithId(context.getResources(), emoticonId);
                    if (!listOfEmoticon.contains(emoticon)) {
                        listOfEmoticon.add(emoticon);
                    }
                    storeEmoticon(emoticon);
                }
            }
            emoticonsArray.recycle();

            storeEmoticonList(listOfEmoticon);

            // Order matters: recents look expressions up in the Trie and fall back to
            // mEmoticonMatrix.get(0), so emoticons and emojis must be loaded first, and stickers
            // come last so their list is the final matrix entry.
            loadEmojis(context);
            loadRecentEmoticons(context);
            loadStickers(context);
        }
    }

    private void loadRecentEmoticons(Context context) {
        // Load saved recent emoticons
        String recentEmoticonsString = Preferences.getString(context, "recent_used_emoticons_emojis", "");

        // Find them among the emoticons
        String[] recentEmoticonsSet = recentEmoticonsString.split("_");
        // A saved expression is kept only if the Trie knows it, so entries the current theme lacks
        // drop out. Keys are put in saved order, which leaves the last saved one as the most
        // recent.
        for (String exp : recentEmoticonsSet) {
            TrieSearchResult<Emoticon> result = mEmoticonTrie.getFirstWordOccurrence(exp);
            if (result.isFound()) {
                mRecentEmoticons.put(exp, result.getAttachment());
            }
        }

        // No recent emoticons found.
        if (mRecentEmoticons.size() == 0) {
            // Start with up to 50 emoticons of the first category
            int count = 0;
            // Index 0 is always the text emoticon list here, because loadElements stores it before
            // calling this method; an empty list leaves the cache empty.
            for (Emoticon emo : mEmoticonMatrix.get(0)) {
                mRecentEmoticons.put(emo.getGreaterExpression(), emo);
                count++;

                if (count >= Values.NUMBER_OF_RECENT_EMOTICONS) {
                    break;
                }
            }
        }

        // The recent tab exists only when there is at least one recent emoticon; its icon is entry
        // 0 of the theme's recent array.
        if (mRecentEmoticons.size() > 0) {
            Resources resources = context.getResources();
            TypedValue outValue = new TypedValue();

            context.getTheme().resolveAttribute(
                    R.attr.recentEmoArray, outValue, true);
            int recentEmoArrayId = outValue.resourceId;
            if (recentEmoArrayId != -1) {
                TypedArray recentEmoDrawables = resources.obtainTypedArray(recentEmoArrayId);
                int emoRecentTab = recentEmoDrawables.getResourceId(0, -1);
                recentEmoDrawables.recycle();
                if (emoRecentTab != -1) {
                    // Placed ahead of all category tabs.
                    mEmoticonsArrayTabs.add(0, emoRecentTab);
                }
            }
        }
    }

    private void loadEmojis(Context context) {
        Resources resources = context.getResources();
        TypedValue outValue = new TypedValue();

        context.getTheme().resolveAttribute(
                R.attr.emojisArray, outValue, true);

        int themeEmojisArrayId = outValue.resourceId;

        if (themeEmojisArrayId != -1 && themeEmojisArrayId != mCurrentEmoticonsArrayId) {
            int categoriesArrayResourceId = outValue.resourceId;
            // Get array
            TypedArray categoriesArray = resources.obtainTypedArray(categoriesArrayResourceId);

            // Each entry is a category array, loaded as its own matrix list; entries that are not
            // resources (-1) are skipped.
            for (int i = 0; i < categoriesArray.length(); i++) {
                int categoryId = categoriesArray.getResourceId(i, -1);
                if (categoryId != -1) {
                    loadEmojisFromCategory(context, resources, categoryId);
                }
            }
            categoriesArray.recycle();
        }
    }

    private void loadEmojisFromCategory(Context context, Resources resources, int categoryId) {
        TypedArray emojisArray = resources.obtainTypedArray(categoryId);
        List<Emoticon> listOfEmojis = new ArrayList<Emoticon>();

        for (int i = 0; i < emojisArray.length(); i++) {
            int emojiId = emojisArray.getResourceId(i, -1);
            // As with text emoticons, entry 0 of a category supplies its tab icon.
            if (emojiId != -1 && i == 0) {
                storeTabIcon(context.getResources(), emojiId);
            } else if (emojiId != -1) {
                Emoticon emoticon = loadEmojiWithId(context.getResources(), emojiId);
                // Hidden emojis still go into the Trie so they are found in text, but only
                // displayable ones are added to the category list.
                storeEmoticon(emoticon);
                if (emoticon.isDisplayable() && !listOfEmojis.contains(emoticon)) {
                    listOfEmojis.add(emoticon);
                }
            }
        }

        emojisArray.recycle();
        storeEmoticonList(listOfEmojis);
    }

    private Emoticon loadEmojiWithId(Resources resources, int emojiId) {
        // Entry layout: 0 is a string array of hex code sequences, 1 is the drawable, and 2 is the
        // string "visible" when the emoji should be listed.
        TypedArray emojiArray = resources.obtainTypedArray(emojiId);

        int emojiExpressionsId = emojiArray.getResourceId(0, -1);
        int emojiDrawable = emojiArray.getResourceId(1, -1);
        boolean emojiDisplayable = emojiArray.getString(2).equals("visible") ? true : false;
        emojiArray.recycle();
        String[] emojiExpressions = resources.getStringArray(emojiExpressionsId);

        String[] emojiExpr = new String[emojiExpressions.length];
        int index = 0;
        // Each code is converted to its characters so the Trie matches the emoji as it appears in
        // typed text.
        for (String code : emojiExpressions) {
            String unicode = getStringFromUnicode(code);
            emojiExpr[index] = unicode;
            index++;
        }

        return new Emoticon(emojiExpr, emojiDrawable, emojiDisplayable);
    }

    private void loadStickers(Context context) {
        // Define sticker tab
        mEmoticonsArrayTabs.add(R.drawable.joyn_keyboard_emoji_category_06);

        List<Emoticon> listOfSticker =
                loadStickersFromFiles(new File(context.getFilesDir().getAbsolutePath(),
                        "stickers"));
        storeEmoticonList(listOfSticker);
    }

    /**
     * Walks the directory depth-first in sorted order and returns one Emoticon per .png file. A
     * missing directory makes listFiles return null, which yields an empty list.
     */
    private List<Emoticon> loadStickersFromFiles(File parentDir) {
        List<Emoticon> inFiles = new ArrayList<Emoticon>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            // listFiles gives no guaranteed order, so sorting keeps the sticker order stable
            // between loads.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(loadStickersFromFiles(file));
                } else if (file.getName().endsWith(".png")) {
                    inFiles.add(new Emoticon(".png", file.getAbsolutePath()));
                }
            }
        }
        return inFiles;
    }

    /**
     * Writes recents as expressions joined by "_". snapshot() lists entries from least to most
     * recently used, so loadRecentEmoticons rebuilds the same order when it puts them back in
     * sequence; for example, using :) and then :( saves ":)_:(".
     */
    public void saveRecentEmoticons(Context context) {
        // Join the recent emoticon expressions separated by "_"
        StringBuilder recentEmoticonsString = new StringBuilder("");
        for (Emoticon emoticon : mRecentEmoticons.snapshot().values()) {
            recentEmoticonsString.append(emoticon.getGreaterExpression());
            recentEmoticonsString.append("_");
        }

        // Remove the trailing separator
        int size = recentEmoticonsString.length() - 1;
        // An empty cache leaves an empty builder, so size is -1, nothing is deleted and an empty
        // string is saved.
        if (size >= 0) {
            recentEmoticonsString.deleteCharAt(size);
        }

        Preferences.putString(context, "recent_used_emoticons_emojis",
                recentEmoticonsString.toString());
    }

    /**
     * Removing an existing key before putting it back re-inserts the entry as the most recently
     * used, so a reused emoticon moves to the newest end without becoming a duplicate.
     */
    public void addRecent(Emoticon emoticon) {
        if (mRecentEmoticons.get(emoticon.getGreaterExpression()) != null) {
            mRecentEmoticons.remove(emoticon.getGreaterExpression());
        }
        mRecentEmoticons.put(emoticon.getGreaterExpression(), emoticon);
    }

    /**
     * Each category list is cleared before the lists are dropped, so lists handed out earlier by
     * getEmoticonMatrix are emptied too.
     */
    private void clearContent() {
        mEmoticonTrie.clear();

        for (int i = 0; i < mEmoticonMatrix.size(); i++) {
            List<Emoticon> categoryList = mEmoticonMatrix.get(i);
            if (categoryList != null) {
                categoryList.clear();
            }
        }

        mEmoticonMatrix.clear();
        mEmoticonsArrayTabs.clear();
        mRecentEmoticons.evictAll();
    }

    /**
     * Reads the icon from entry 0 of the given array and adds it only when present, so a category
     * without an icon adds no tab.
     */
    private void storeTabIcon(Resources resources, int emoticonId) {
        TypedArray infoArray = resources.obtainTypedArray(emoticonId);
        int tabIcon = infoArray.getResourceId(0, -1);
        infoArray.recycle();

        if (tabIcon != -1) {
            mEmoticonsArrayTabs.add(tabIcon);
        }
    }

    /**
     * Turns underscore-separated hex code points into a string, recursing on the rest after each
     * underscore; for example, "41_42" gives 'A' and then 'B', which is "AB". A segment that is
     * not hex makes parseInt throw NumberFormatException.
     */
    private String getStringFromUnicode(String unicode) {
        StringBuilder builder = new StringBuilder("");
        int index = unicode.indexOf('_');
        if (index != -1) {
            builder.appendCodePoint(Integer.parseInt(unicode.substring(0, index), 16));
            builder.append(getStringFromUnicode(unicode.substring(index + 1)));
        } else {
            builder.appendCodePoint(Integer.parseInt(unicode, 16));
        }

        return builder.toString();
    }

    /**
     * Reads a text emoticon entry: index 0 is its expressions array and index 1 its drawable.
     * There is no visibility flag, so the two-argument constructor is used.
     */
    public Emoticon loadEmoticonWithId(Resources resources, int emoticonId) {
        TypedArray emoticonArray = resources.obtainTypedArray(emoticonId);

        int emoticonExpressionsId = emoticonArray.getResourceId(0, -1);
        int emoticonDrawable = emoticonArray.getResourceId(1, -1);
        emoticonArray.recycle();
        String[] emoticonExpressions = resources.getStringArray(emoticonExpressionsId);

        return new Emoticon(emoticonExpressions, emoticonDrawable);
    }

    /**
     * Find the last emoticon position in a string
     *
     * @param message The current message text on the text view.
     * @return The last emoticon occurrence if it ends the message, null otherwise
     */
    public TrieSearchResult<Emoticon> findLastEmoticonPosition(String message) {
        // Only a match that ends exactly at the end of the message is returned. With ":)" as an
        // expression, "hi :)" (length 5) has a match ending at 5 and returns it, while "hi :) x"
        // returns null.
        TrieSearchResult<Emoticon> result = mEmoticonTrie.getLastWordOccurrence(message);
        if (result != null && result.endIndex != message.length()) {
            result = null;
        }

        return result;
    }

    /**
     * Change the emoticons expressions to images
     *
     * @param inputString       The current message text on the text view.
     * @param emoticonSizeResId Resource to the size of the emoticon
     */
    public SpannableString replaceEmoticonsWithImages(Context context, String inputString, int emoticonSizeResId) {
        return replaceEmoticonsWithImages(context, inputString, emoticonSizeResId, -1);
    }

    /**
     * Change the emoticons expressions to images
     *
     * @param inputString       The current message text on the text view.
     * @param emoticonSizeResId Resource to the size of the emoticon
     * @param maxIndex          Maximum index until loading
     */
    public SpannableString replaceEmoticonsWithImages(Context context, String inputString, int emoticonSizeResId, int maxIndex) {
        SpannableString ss;

        // Null or empty input returns an empty SpannableString before any resource is read.
        if (!TextUtils.isEmpty(inputString)) {
            ss = new SpannableString(inputString);
        } else {
            ss = new SpannableString("");
            return ss;
        }

        Resources resources = context.getResources();
        float emoticonSize = resources.getDimension(emoticonSizeResId);
        // The dimension is truncated to whole pixels and used for both width and height.
        int side = (int) emoticonSize;

        TrieSearchResult<Emoticon> result;
        int index = 0;
        while (true) {
            // Get the next occurrence starting at index
            result = mEmoticonTrie.getFirstWordOccurrence(inputString, index);
            // maxIndex -1 means no limit. Otherwise the loop stops at the first match ending past
            // maxIndex, so every later match is also left as text.
            if (result.isFound() && (maxIndex == -1 || result.getEndIndex() <= maxIndex)) {
                // Update end index to the actual end index of the emoticon
                index = result.getEndIndex();

                // Verify if there aren't any problems with emoticons and url's
                if (!hasLink(inputString, result.getStartIndex())) {
                    Emoticon emo = result.getAttachment();
                    Drawable d = resources.getDrawable(emo.getResourceId());
                    d.setBounds(0, 0, side, side);
                    ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);

                    // SPAN_EXCLUSIVE_INCLUSIVE: text inserted right after the emoticon extends the
                    // span, but text inserted before it does not.
                    ss.setSpan(is, result.getStartIndex(), result.getEndIndex(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    index = result.getEndIndex();
                }
            } else {
                break;
            }
        }

        return ss;
    }

    /**
     * Verifies if a position in a string is part of a web link, email or address
     *
     * @param text             Text to verify
     * @param emoticonPosition Position to verify
     * @return True if the word at the position is a link, false if not
     */
    public boolean hasLink(String text, int emoticonPosition) {

        boolean hasLink = false;
        int startPosition;
        int endPosition;

        // Run left hand side of the text
        for (startPosition = emoticonPosition;
             startPosition >= 0 && text.charAt(startPosition) != ' '; startPosition--) ;
        // Run right hand side of the text
        for (endPosition = emoticonPosition;
             endPosition < text.length() && text.charAt(endPosition) != ' '; endPosition++) ;

        // Reaching the start of the text leaves startPosition at -1, which substring cannot take.
        if (startPosition < 0) {
            startPosition = 0;
        }

        String potentialLinkString = text.substring(startPosition, endPosition);

        if (hasPattern(potentialLinkString, Patterns.WEB_URL) ||
            hasPattern(potentialLinkString, Patterns.EMAIL_ADDRESS) ||
            hasPattern(potentialLinkString, Patterns.WEB_URL) ||
            addressExists(potentialLinkString)) {
            hasLink = true;
        }

        return hasLink;
    }

    /**
     * find() accepts a match anywhere in the string, not only one covering the whole string.
     */
    private boolean hasPattern(String string, Pattern pattern) {
        Matcher m = pattern.matcher(string);
        return m.find();
    }

    private boolean addressExists(final String link) {
        // WebView.findAddress returns the first postal address it finds, or null.
        return WebView.findAddress(link) != null;
    }

    /**
     * Collects the matched emoticons of both strings in order and reports a change when the counts
     * differ or any position holds a different emoticon by equals. For example, ":) :(" against
     * ":( :)" has the same count but differs at position 0, so it returns true.
     */
    public boolean hasSmilesChanged(String previousString, String currentString) {
        ArrayList<Emoticon> oldEmoticons = new ArrayList<Emoticon>();
        ArrayList<Emoticon> newEmoticons = new ArrayList<Emoticon>();

        // Check old emoticons
        TrieSearchResult<Emoticon> result;

        int index = 0;
        while (true) {
            // Get first occurrence
            result = mEmoticonTrie.getFirstWordOccurrence(previousString, index);
            if (result.isFound()) {
                index = result.getEndIndex();
                oldEmoticons.add(result.attachment);
            } else {
                break;
            }
        }

        // Check current emoticons
        index = 0;
        while (true) {
            // Get first occurrence
            result = mEmoticonTrie.getFirstWordOccurrence(currentString, index);
            if (result.isFound()) {
                index = result.getEndIndex();
                newEmoticons.add(result.attachment);
            } else {
                break;
            }
        }

        int size = oldEmoticons.size();
        if (size == newEmoticons.size()) {
            for (int i = 0; i < size; i++) {
                if (!oldEmoticons.get(i).equals(newEmoticons.get(i))) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Returns null when the emoticon sequence is unchanged and forceUpdate is false, so callers
     * must keep their current spans in that case; otherwise it rebuilds spans for the whole
     * current string.
     */
    public SpannableString replaceEmoticonsWithImagesOnText(Context context, String previousString, String currentString, int emoticonSizeResId, boolean forceUpdate) {
        if (!hasSmilesChanged(previousString, currentString) && !forceUpdate) {
            return null;
        } else {
            return replaceEmoticonsWithImages(context, currentString, emoticonSizeResId);
        }
    }

    /**
     * Get emoticons matrix
     *
     * @return emoticonMatrix
     */
    public List<List<Emoticon>> getEmoticonMatrix() {
        // Returns the live list, not a copy; a theme change empties it in place through
        // clearContent.
        return mEmoticonMatrix;
    }

    /**
     * Get recent emoticons
     *
     * @return recentEmoticons
     */
    public LruCache<String, Emoticon> getRecentEmoticons() {
        return mRecentEmoticons;
    }

    /**
     * Returns the live list, in the same tab order described for mEmoticonsArrayTabs.
     */
    public List<Integer> getEmoticonsTab() {
        return mEmoticonsArrayTabs;
    }
}
