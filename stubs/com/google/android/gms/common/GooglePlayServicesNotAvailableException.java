// Stand-in for Google Play services' exception: thrown when the Play services app is not on the
// device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available: " + errorCode);
    }
}
