/*
 * Test helper: one device console (DeviceConsole) in a child JVM, as one device. call(line) sends
 * a console line and returns its one-line JSON answer; close() quits it. The child's standard
 * error goes to the file `log`.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
