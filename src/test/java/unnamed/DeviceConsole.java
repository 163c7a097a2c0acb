/*
 * The device console: one device (MainActivity under Robolectric) driven line by line from
 * standard input, playing the UI's part over the engine stand-in's messenger. Left out of the
 * normal test run (pom.xml); ConsoleProcess starts it in a child JVM, README.md shows how by hand.
 *
 * It prints ["ready"] once the activity is up, then one JSON line for every input line:
 *   CHANNEL METHOD JSON   CHANNEL relay, pairing or private (the channels "app/relay",
 *                         "app/pairing", "app/private"); JSON the arguments ({} when left out).
 *                         Answer [RESULT] (the JSON object the call answered) or
 *                         [CODE, MESSAGE, DETAILS] when it failed (see DeliverErrorTask and
 *                         DeliverMessageTask for the codes).
 *   wait MS               move the device clock MS ahead at once and run what comes due
 *   stop / start          activity to the background (onStop) and back (onStart)
 *   restart               recreate the activity (a new PairingStore and PrivateSession)
 *   job                   run the JobScheduler jobs whose minimum latency has passed
 *   quit                  destroy the activity and end
 * Host lines answer [{"host": WORD, "now": device clock ms}] (job adds "ran": jobs run); a line
 * the console can't take answers ["console", MESSAGE, null].
 * The device clock (the app's System.currentTimeMillis, its packages being instrumented here, and
 * SystemClock: one clock under Robolectric) starts at the real wall time and moves with real
 * time; waits add to it.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.SystemClock;

import com.leetechsolutions.mindya.MainActivity;
import com.leetechsolutions.mindya.RetentionJob;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's own System.currentTimeMillis calls read the device clock.
@Config(instrumentedPackages = {"unnamed", "com.leetechsolutions.mindya"})
public class DeviceConsole {
    /** Device clock minus real wall time: what the waits added. */
    long offset;
    /** Each pending JobInfo and the device time it was first seen, when it was scheduled. */
    final Map<JobInfo, Long> scheduled = new IdentityHashMap<>();
    ActivityController<MainActivity> controller;

    @Test
    public void console() throws Exception {
        AndroidKeyStoreStandIn.install();
        sync();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // Input gone: quit below.
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // JUnitCore has printed "." without a line end.
        System.out.println();
        System.out.println("[\"ready\"]");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            sync();
            if (line == null || line.isBlank()) {
                continue;
            }
            String answer;
            try {
                answer = handle(line.trim());
            } catch (Exception e) {
                answer = new JSONArray().put("console").put(String.valueOf(e)).put(JSONObject.NULL).toString();
            }
            System.out.println(answer);
            System.out.flush();
            if (line.trim().equals("quit")) {
                return;
            }
        }
    }

    String handle(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        JSONObject host = new JSONObject().put("host", parts[0]);
        switch (parts[0]) {
            case "relay":
            case "pairing":
            case "private":
                return call("app/" + parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            case "wait":
                offset += Long.parseLong(parts[1]);
                sync();
                break;
            case "stop":
                controller.pause().stop();
                break;
            case "start":
                // restart() runs onRestart and onStart.
                controller.restart().resume();
                break;
            case "restart":
                controller.recreate();
                break;
            case "job":
                host.put("ran", runDueJobs());
                break;
            case "quit":
                controller.pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + line);
        }
        sync();
        return new JSONArray().put(host.put("now", now())).toString();
    }

    /** Sends one method call as the UI does and runs the UI thread until its answer comes. */
    String call(String channel, String method, String args) throws Exception {
        byte[] message = new JSONObject().put("method", method).put("args", args).toString().getBytes(StandardCharsets.UTF_8);
        byte[][] answer = new byte[1][];
        boolean[] answered = new boolean[1];
        controller.get().flutterEngine.getDartExecutor().send(channel, message, reply -> {
            answer[0] = reply;
            answered[0] = true;
        });
        while (!answered[0]) {
            Thread.sleep(5);
            sync();
        }
        if (answer[0] == null) {
            throw new IllegalStateException("No handler on " + channel);
        }
        JSONArray reply = new JSONArray(new String(answer[0], StandardCharsets.UTF_8));
        if (reply.length() == 1 && reply.get(0) instanceof String) {
            // The channel answers the result's JSON text; show it as JSON.
            reply.put(0, new JSONTokener(reply.getString(0)).nextValue());
        }
        return reply.toString();
    }

    /**
     * Notes newly scheduled jobs, sets the device clock to real time plus the waits (Instant reads
     * the real clock) and runs the UI thread.
     */
    void sync() {
        noteJobs();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli() + offset);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        noteJobs();
    }

    /** The device's wall clock, as the app reads it. */
    static long now() {
        return ((Number) WallClock.INSTANCE.invoke()).longValue();
    }

    JobScheduler jobScheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    void noteJobs() {
        if (controller == null) {
            return;
        }
        Map<JobInfo, Long> seen = new IdentityHashMap<>();
        for (JobInfo job : jobScheduler().getAllPendingJobs()) {
            Long at = scheduled.get(job);
            seen.put(job, at != null ? at : now());
        }
        scheduled.clear();
        scheduled.putAll(seen);
    }

    /** Runs, as the platform would, each pending job whose minimum latency has passed. */
    int runDueJobs() throws Exception {
        noteJobs();
        int ran = 0;
        for (Map.Entry<JobInfo, Long> entry : new ArrayList<>(scheduled.entrySet())) {
            JobInfo job = entry.getKey();
            if (entry.getValue() + job.getMinLatencyMillis() > now()) {
                continue;
            }
            // A started job is no longer pending; it may schedule itself again.
            jobScheduler().cancel(job.getId());
            scheduled.remove(job);
            RetentionJob service = Robolectric.buildService(RetentionJob.class).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
            sync();
            ran++;
        }
        return ran;
    }
}
