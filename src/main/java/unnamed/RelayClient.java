/*
 * Talks to the relay's message store over HTTP: JSON in and out, every request naming this device
 * in the X-Device header.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelayClient {
    public final String baseUrl;
    public final String device;

    public RelayClient(String baseUrl, String device) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.device = device;
    }

    /** Sends the body (if any) and returns the JSON reply; an answer other than 2xx is an IOException. */
    public JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        // openConnection does not connect yet, so the method, timeouts and headers set below take
        // effect; the exchange starts at getOutputStream or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // A connect or read that stalls for 15 s fails with a SocketTimeoutException, which is
            // an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("X-Device", device);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(Charsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the char count: "é" is one char but two
                // bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Any 2xx passes, 204 included; 304, 404 or 500 throw, and the error body is never
            // read.
            if (code / 100 != 2) {
                throw new IOException("Relay answered " + code);
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = new String(in.readAllBytes(), Charsets.UTF_8).trim();
            }
            // An empty or whitespace-only reply becomes an empty object, so a bodiless 2xx still
            // returns JSON; text that is not a JSON object throws JSONException.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs after both a return and a throw, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * A GET with a null body, so no Content-Type is set and nothing is written.
     */
    public static JSONObject fetchMessages(RelayClient client) throws IOException, JSONException {
        return client.request("GET", "/v1/messages", null);
    }
}
