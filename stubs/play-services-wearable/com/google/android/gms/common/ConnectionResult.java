package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection failure result (see README, stubs/): the
 * stand-in client never fails to connect, so nothing makes one.
 */
public class ConnectionResult {
}
