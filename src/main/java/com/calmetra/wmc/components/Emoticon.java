package com.calmetra.wmc.components;

/**
 * Class represents emoticon
 * 
 * 
 */
public class Emoticon {
    /** Set of expressions which represent emoticon */
    private String[] expressions;
    /** Resource of emoticon in application */
    private int resourceId;
    /** Property which represent if emoticon can be displayed */
    private boolean displayable;
    /** Path to custom emoticon */
    private String path;

    /**
     * Constructor
     * @param expressions set of expressions which represent emoticon
     * @param resourceId a resource of emoticon in application
     */
    public Emoticon(String[] expressions, int resourceId) {
        this.expressions = expressions;
        this.resourceId = resourceId;
        this.displayable = true;
    }

    /**
     * Constructor
     * @param expressions set of expressions which represent emoticon
     * @param resourceId a resource of emoticon in application
     * @param isDisplayable {@code false} if emoticon should not be displayed; {@code true} otherwise
     */
    public Emoticon(String[] expressions, int resourceId, boolean isDisplayable) {
        this.expressions = expressions;
        this.resourceId = resourceId;
        this.displayable = isDisplayable;
    }

    /**
     * Constructor
     * 
     * @param expressions
     *            Set of expressions which represent emoticon
     * @param path
     *            A path to file which represents emoticon
     */
    public Emoticon(String expressions, String path) {
        // A file-based emoticon has a single expression and resourceId 0.
        this.expressions = new String[1];
        this.expressions[0] = expressions;
        this.resourceId = 0;
        this.displayable = true;
        this.path = path;
    }

    /** Get the array of expressions which represent emoticon */
    public String[] getExpressions() {
        return expressions;
    }

    /** Get a resource of emoticon in application */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Sets emoticon resource id
     * 
     * @param resourceId
     *            The resource id
     */
    public void setResourceId(int resourceId) {
        // The hash is the resource id. Changing it while the emoticon is in a hash-based
        // collection makes it unfindable there.
        this.resourceId = resourceId;
    }

    /** Get property which is {@code true} if emoticon is displayable and {@code false} if not */
    public boolean isDisplayable() {
        return displayable;
    }

    /** Get a path to file which contains emoticon */
    public String getPath() {
        return path;
    }

    /** Set path to file which contains emoticon */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Equals implementation
     * Compares emoticons using the resourceId of the emoticon
     * @param o the object to compare with
     * @return {@code true} if o is an emoticon with the same resourceId. {@code false} otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Emoticon emoticon = (Emoticon) o;

        // Equality uses only resourceId, so all file-based emoticons (id 0) are equal and collapse
        // to one entry in a HashSet.
        return resourceId == emoticon.resourceId;

    }

    /**
     * Hash code based on the resource id
     * @return the emoticon's resourceId
     */
    @Override
    public int hashCode() {
        return resourceId;
    }

    /**
     * Method used to get the longest of this emoticon's expressions
     * 
     * @return a string with the greater expression
     */
    public String getGreaterExpression() {
        // An empty array throws here. Ties keep the earlier entry: {":)", ":-)"} gives ":-)".
        String emojiChar = expressions[0];
        for (int i = 0; i < expressions.length; i++) {
            if (emojiChar.length() < expressions[i].length()) {
                emojiChar = expressions[i];
            }
        }
        return emojiChar;
    }
}
