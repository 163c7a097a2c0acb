/*
 * The app's screen: it owns the pairing store, the private session and the release policy, and
 * answers the UI's three method channels on the engine's messenger: "app/relay" (relay commands),
 * "app/pairing" (pairing actions) and "app/private" (private-session actions). Every call runs on
 * one background executor and is answered on the UI thread.
 */
package com.leetechsolutions.mindya;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.DeliverErrorTask;
import unnamed.DeliverResultTask;
import unnamed.JsonCodec;
import unnamed.MessageChannel;
import unnamed.Messenger;
import unnamed.MethodCallTask;
import unnamed.PairingStore;
import unnamed.PrivateSession;
import unnamed.ReleasePolicy;

public class MainActivity extends FlutterActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public PairingStore pairingStore;
    public PrivateSession privateSession;
    public ReleasePolicy releasePolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pairingStore = new PairingStore(this);
        privateSession = new PrivateSession(this, pairingStore);
        releasePolicy = new ReleasePolicy(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Messenger messenger = flutterEngine.getDartExecutor();
        new MessageChannel(messenger, "app/relay", JsonCodec.INSTANCE, 1).setMethodCallHandler(
                (call, result) -> executor.execute(new MethodCallTask(call, this, result)));
        new MessageChannel(messenger, "app/pairing", JsonCodec.INSTANCE, 1).setMethodCallHandler(
                (call, result) -> executor.execute(new MethodCallTask(this, call, result)));
        new MessageChannel(messenger, "app/private", JsonCodec.INSTANCE, 1).setMethodCallHandler(
                (call, result) -> executor.execute(() -> {
                    try {
                        // Like the pairing path, every private action needs a passing release policy.
                        releasePolicy.check();
                        Object arguments = call.arguments;
                        JSONObject answer = privateSession.handleAction((String) call.method,
                                new JSONObject(arguments instanceof String ? (String) arguments : "{}"));
                        runOnUiThread(new DeliverResultTask(this, result, answer, 0));
                    } catch (Exception e) {
                        runOnUiThread(new DeliverErrorTask(result, 3));
                    }
                }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        privateSession.setEnabled(true);
    }

    @Override
    protected void onStop() {
        privateSession.setEnabled(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        privateSession.scheduler.shutdownNow();
        executor.shutdownNow();
        super.onDestroy();
    }
}
