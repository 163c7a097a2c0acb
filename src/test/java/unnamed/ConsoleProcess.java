/*
 * Test helper: one device console (DeviceConsole) in a child JVM, as one device. call(line) sends
 * a console line and returns its one-line JSON answer, ok(line) the result of one that must
 * succeed; pair runs the pairing exchange between two consoles; close() quits it. The child's
 * standard error goes to the file `log`.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsoleProcess implements AutoCloseable {
    public final Process process;
    public final Writer input;
    /** The child's answer lines (its other output, such as JUnit's, is left out). */
    public final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    public final File log;
    public long timeoutMs = 60000;

    public ConsoleProcess() throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        log = File.createTempFile("device-console", ".log");
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", classPath,
                "org.junit.runner.JUnitCore", "unnamed.DeviceConsole")
                .redirectError(log).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("[")) {
                        answers.add(line);
                    }
                }
            } catch (IOException e) {
                // The child is gone; call times out.
            }
        });
        reader.setDaemon(true);
        reader.start();
        String ready = answers.poll(300, TimeUnit.SECONDS);
        if (!"[\"ready\"]".equals(ready)) {
            throw new IllegalStateException("Device console did not start (" + ready + "); see " + log);
        }
    }

    public String call(String line) throws IOException, InterruptedException {
        input.write(line + "\n");
        input.flush();
        String answer = answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (answer == null) {
            throw new IllegalStateException("No answer to `" + line + "` in " + timeoutMs + " ms; see " + log);
        }
        return answer;
    }

    /** Sends a line and returns the result it answered, failing on an error answer. */
    public JSONObject ok(String line) throws Exception {
        JSONArray answer = new JSONArray(call(line));
        assertEquals(line + " -> " + answer + " (log " + log + ")", 1, answer.length());
        return answer.getJSONObject(0);
    }

    /** The pairing exchange: A creates, B answers, both verify, A's final code completes B. */
    public static void pair(ConsoleProcess a, ConsoleProcess b, String fa, String fb) throws Exception {
        String code = a.ok("pairing create {\"alias\":\"Bob\"}").getString("code");
        b.ok("pairing process " + new JSONObject().put("code", code).put("alias", "Alice"));
        code = b.ok("pairing verify " + new JSONObject().put("fingerprint", fa)).getString("code");
        assertEquals("verifyIssuer", a.ok("pairing process " + new JSONObject().put("code", code)).getString("phase"));
        code = a.ok("pairing verify " + new JSONObject().put("fingerprint", fb)).getString("code");
        JSONObject done = b.ok("pairing process " + new JSONObject().put("code", code));
        assertEquals(fa, done.getJSONArray("contacts").getJSONObject(0).getString("fingerprint"));
        assertEquals(1, done.getJSONArray("contacts").length());
    }

    @Override
    public void close() throws Exception {
        try {
            if (process.isAlive()) {
                call("quit");
            }
        } finally {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
