/*
 * Stand-in for Google Play services' ConnectionResult, which is not served from the registries
 * this project uses: only the result code that the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
