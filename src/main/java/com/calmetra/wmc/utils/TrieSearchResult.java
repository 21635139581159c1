package com.calmetra.wmc.utils;

/**
 * A word found by Trie in a text: where it starts, where it ends (exclusive) and the attachment
 * of the word. An empty result (found false, indexes -1) means no word was found.
 */
public class TrieSearchResult<A> {

    public final boolean found;

    public final int startIndex;

    public final int endIndex;

    public final A attachment;

    public TrieSearchResult() {
        this(false, -1, -1, null);
    }

    public TrieSearchResult(boolean found, int startIndex, int endIndex, A attachment) {
        this.found = found;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.attachment = attachment;
    }

    public boolean isFound() {
        return found;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public A getAttachment() {
        return attachment;
    }
}
