// Stand-in for Google Play services (not served here): thrown where Play services are needed and missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public static final int SERVICE_MISSING = 1;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
