// Stand-in for Google Play services' exception for an error that the user can repair. The
// stand-in client never throws it; it exists because Identity catches it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
