/*
 * Runs one incoming call from MainActivity off the UI thread and posts the outcome back through
 * runOnUiThread. The constructor's argument order picks the mode: mode 0 sends the call's method
 * name and JSON arguments to pairingStore.runRelayCommand, and mode 1 sends them to
 * runPairingAction and delivers that result as a string. Both modes first require
 * activity.releasePolicy to be set and call its check. Mode 0 skips that check for "disconnect".
 * Failures are caught and turned into error or message deliveries on the UI thread, so the
 * callback is answered on every path that returns.
 */
package unnamed;

import com.leetechsolutions.mindya.MainActivity;

import org.json.JSONObject;

public final class MethodCallTask implements Runnable {
    /**
     * Selects the branch in run; only the constructor overload sets it, 0 or 1.
     */
    public final int mode;
    public final MainActivity activity;
    public final MethodResult callback;
    public final ConnectTask request;

    /**
     * ConnectTask first selects mode 0, the relay-command path.
     */
    public MethodCallTask(ConnectTask connectTask, MainActivity mainActivity, MethodResult callback) {
        this.mode = 0;
        this.request = connectTask;
        this.activity = mainActivity;
        this.callback = callback;
    }

    /**
     * MainActivity first selects mode 1, the pairing-action path.
     */
    public MethodCallTask(MainActivity mainActivity, ConnectTask connectTask, MethodResult callback) {
        this.mode = 1;
        this.activity = mainActivity;
        this.request = connectTask;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    // Every command except "disconnect" has to pass the release policy first.
                    if (!((String) this.request.method).equals("disconnect")) {
                        ReleasePolicy policy = this.activity.releasePolicy;
                        if (policy != null) {
                            policy.check();
                        } else {
                            Checks.throwUninitialized("releasePolicy");
                            throw null;
                        }
                    }
                    Object arguments = this.request.arguments;
                    // Arguments that are not a String, including null, count as absent, so "{}" is
                    // parsed and the command gets an empty JSONObject.
                    String json = arguments instanceof String ? (String) arguments : null;
                    JSONObject result = this.activity.pairingStore.runRelayCommand((String) this.request.method,
                            new JSONObject(json != null ? json : "{}"));
                    // The JSONObject is handed over as is, tagged 0 so DeliverResultTask knows
                    // which kind of value it holds.
                    this.activity.runOnUiThread(new DeliverResultTask(this.activity, this.callback, result, 0));
                } catch (Exception e) {
                    // Ordinary exceptions and LinkageError get different error codes, so the
                    // callback side can tell a failed command from a class-loading problem.
                    this.activity.runOnUiThread(new DeliverErrorTask(this.callback, 1));
                } catch (LinkageError e) {
                    this.activity.runOnUiThread(new DeliverErrorTask(this.callback, 2));
                }
                return;
            default:
                try {
                    ReleasePolicy policy = this.activity.releasePolicy;
                    if (policy == null) {
                        Checks.throwUninitialized("releasePolicy");
                        throw null;
                    }
                    // Unlike mode 0, no method name is exempt here; every pairing action needs a
                    // set, passing release policy.
                    policy.check();
                    Object arguments = this.request.arguments;
                    String json = arguments instanceof String ? (String) arguments : null;
                    JSONObject params = new JSONObject(json != null ? json : "{}");
                    // The pairing result is turned into a String before it crosses to the UI
                    // thread, and it is tagged 1 for DeliverResultTask.
                    String result = this.activity.pairingStore.runPairingAction((String) this.request.method, params).toString();
                    this.activity.runOnUiThread(new DeliverResultTask(this.activity, this.callback, result, 1));
                } catch (Exception e) {
                    // Builds a suffix from the exception message: "timeout" gives ": timeout",
                    // while a null or blank message such as "  " gives an empty suffix.
                    String message = e.getMessage();
                    String suffix;
                    if (message != null && !StringUtil.isBlank(message)) {
                        suffix = ": ".concat(message);
                    } else {
                        suffix = "";
                    }
                    this.activity.runOnUiThread(new DeliverMessageTask(0, this.callback, suffix));
                } catch (LinkageError e) {
                    // A LinkageError gets a plain error delivery with no message text.
                    this.activity.runOnUiThread(new DeliverErrorTask(this.callback, 0));
                }
                return;
        }
    }
}
