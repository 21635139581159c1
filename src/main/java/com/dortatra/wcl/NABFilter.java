package com.dortatra.wcl;

/**
 * Filter of a network address book query, handed to native as is.
 */
public class NABFilter {
    public NABFilter() {}
}
