// Stand-in for the vendor security library that COMLib initialises (not served): init only.
package com.vodafone.lib.sec;

public class Configuration {
    /** The environment the library reports to. */
    public enum Env {
        PROD
    }
}
