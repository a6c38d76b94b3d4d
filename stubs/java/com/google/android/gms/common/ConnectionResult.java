/*
 * Stand-in for Google Play services (not served by any registry these machines reach): the
 * availability result codes.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
