package com.calmetra.wmc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the Trie algorithm for fast string search (dictionary)
 *
 * @param <A> Type of the object to store for each word
 */
public class Trie<A> {

    /**
     * Current word
     */
    private String word = null;

    /**
     * Object attached to the word
     */
    private A attachment = null;

    /**
     * Children map (key: string letter, value: trie for the rest of the sequence of letters)
     */
    private Map<Character, Trie<A>> children = new HashMap<>();

    /**
     * Adds a new string to the trie
     *
     * @param word String to add
     */
    public void add(String word, A attachment) {
        // Null and empty words are ignored, so the root node never holds a word itself.
        if (word != null && !"".equals(word)) {
            add(word, 0, attachment);
        }
    }

    /**
     * Adds the part of a string starting at the given index to the trie
     *
     * @param word       String to add
     * @param index      Index of the letter handled by this trie node
     * @param attachment Object attached to the word
     */
    private void add(String word, int index, A attachment) {
        // Past the last character, this node ends the word. Adding the same word again replaces
        // its attachment.
        if (index > word.length() - 1) {
            this.word = word;
            this.attachment = attachment;
        } else {
            // One child per character; words sharing a prefix share nodes, e.g. "bold" and "box"
            // share the "b" and "o" nodes.
            Character c = word.charAt(index);
            Trie<A> childTrie = children.get(c);

            if (childTrie == null) {
                childTrie = new Trie<>();
                children.put(c, childTrie);
            }

            childTrie.add(word, index + 1, attachment);
        }
    }

    /**
     * Cleans the trie (removes all strings already added)
     */
    public void clear() {
        word = null;
        attachment = null;
        children.clear();
    }

    /**
     * Returns the first occurrence of a match occurrence between the trie words and the received string
     *
     * @param text String to scan for matches
     * @return First occurrence of a word inside the received string. An empty result if no occurrence found
     */
    public TrieSearchResult<A> getFirstWordOccurrence(String text) {
        return getFirstWordOccurrence(text, 0);
    }

    /**
     * Returns the last occurrence of a match occurrence between the trie words and the received string
     *
     * @param text String to scan for matches
     * @return Last occurrence of a word inside the received string. <code>Null</code> if no occurence found
     */
    public TrieSearchResult<A> getLastWordOccurrence(String text) {
        return getLastWordOccurrence(text, 0);
    }

    /**
     * Returns the first occurrence of a match occurrence between the trie words and the received string
     *
     * @param text          String to scan for matches
     * @param startingIndex Starting index from where the search should start on the text string
     * @return First occurrence of a word inside the received string. An empty result if no occurrence found
     */
    public TrieSearchResult<A> getFirstWordOccurrence(String text, int startingIndex) {
        // Start positions are tried in order and the first that matches is returned, so an earlier
        // match beats a longer later one.
        for (int i = startingIndex; i < text.length(); i++) {
            Trie<A> subTrie = children.get(text.charAt(i));
            TrieSearchResult<A> result = null;
            int j = i + 1;

            // Walks while the text follows a trie path, overwriting result at every word node, so
            // the longest word starting at i wins. endIndex is exclusive: "ab" found at i = 0
            // gives 0..2.
            while (subTrie != null) {
                if (subTrie.getWord() != null) {
                    result = new TrieSearchResult<>(true, i, j, subTrie.getAttachment());
                }

                if (j < text.length()) {
                    subTrie = subTrie.getChildren().get(text.charAt(j));
                } else {
                    subTrie = null;
                }

                ++j;
            }

            if (result != null) {
                return result;
            }
        }

        return new TrieSearchResult<>();
    }

    /**
     * Returns the last occurrence of a match occurrence between the trie words and the received string
     *
     * @param text          String to scan for matches
     * @param startingIndex Starting index from where the search should start on the text string
     * @return Last occurrence of a word inside the received string. <code>Null</code> if no occurence found
     */
    public TrieSearchResult<A> getLastWordOccurrence(String text, int startingIndex) {
        // Unlike getFirstWordOccurrence, this returns null when nothing matches.
        TrieSearchResult<A> lastResult = null;
        int i = startingIndex;

        while (i < text.length()) {
            TrieSearchResult<A> result = getFirstWordOccurrence(text, i);

            // Only results with a non-null attachment count, so words added with a null attachment
            // are never reported here.
            if (result != null && result.attachment != null) {
                lastResult = result;

                // After a match longer than one character, scanning resumes at its last character
                // so a word starting there can still match: with "ab" and "bc" in "abc", "ab"
                // (0..2) is followed by "bc" (1..3), which is returned.
                if (result.endIndex - result.startIndex > 1) {
                    i = result.endIndex - 1;
                } else {
                    i = result.endIndex;
                }
            } else {
                i++;
            }
        }

        return lastResult;
    }

    /**
     * Returns the collection of possible continuations of the current substring matching, eg.:
     * <p/>
     * if there's only one string added to the trie, and it's "bold", and this substring matching consumed letters
     * "b" and "o", it will return the map containing the trie equivalent to ("ld" substring).
     *
     * @return The collection of possible continuations of the current substring matching
     */
    public Map<Character, Trie<A>> getChildren() {
        return children;
    }

    /**
     * Returns the current string (if any) being matched
     *
     * @return The current string (if any) being matched
     */
    public String getWord() {
        return word;
    }

    /**
     * Gets the object for the current word matching
     *
     * @return Object in the current position of the trie
     */
    public A getAttachment() {
        return attachment;
    }
}
