package com.dortatra.wcl;

public class NABDefinitions {

    public enum NABError {
        NAB_ERROR_NONE,
        NAB_ERROR_NOT_FOUND,
        NAB_ERROR_OTHER;

        private static NABError fromInt(int val) {
            NABError[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }
}
