// Stand-in for Google Play services common (not served): the services count as available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
