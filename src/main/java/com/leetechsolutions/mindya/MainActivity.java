/*
 * The app's screen: it owns the pairing store, the private session and the release policy, and
 * answers the UI's channels.
 */
package com.leetechsolutions.mindya;

import io.flutter.embedding.android.FlutterActivity;

import unnamed.PairingStore;
import unnamed.PrivateSession;
import unnamed.ReleasePolicy;

public class MainActivity extends FlutterActivity {
    public static final Companion Companion = new Companion();
    public PairingStore relayClient;
    public PrivateSession privateSession;
    public ReleasePolicy releasePolicy;

    /**
     * MainActivity's companion object.
     */
    public static final class Companion {
    }
}
