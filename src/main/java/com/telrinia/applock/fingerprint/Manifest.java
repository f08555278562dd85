/*
 * Holds the full name of this package's C2D_MESSAGE permission as a constant.
 */
package com.telrinia.applock.fingerprint;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.telrinia.applock.fingerprint.permission.C2D_MESSAGE";
    }
}
