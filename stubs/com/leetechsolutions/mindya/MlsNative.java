/*
 * Stand-in for the app's native MLS library, built on the JDK's own crypto; it is not MLS.
 */
package com.leetechsolutions.mindya;

public final class MlsNative {
    private MlsNative() {
    }

    public static String command(String state, String command, String inputJson) {
        throw new UnsupportedOperationException("issue 6");
    }
}
