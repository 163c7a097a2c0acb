/*
 * One HTTP/1.1 call made by a client. execute opens a socket to the request's host (TLS for
 * https), writes the request line, Host, the request's header fields and a Content-Length body,
 * then reads the status line, the header fields and a Content-Length body into a Response whose
 * body is a SizedSource. The socket is closed after the body, except on a 101 answer, where the
 * web socket that asked for the upgrade goes on with in and out. Plain calls read with a 10 s
 * timeout. cancel closes the socket, or keeps a call not yet connected from going on.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RealCall {
    public final Client client;
    public final Request request;
    public IOException failure;
    public volatile Socket socket;
    public volatile boolean canceled;
    public InputStream in;
    public OutputStream out;

    public RealCall(Client client, Request request) {
        this.client = client;
        this.request = request;
    }

    public void recordFailure(IOException e) {
        this.failure = e;
    }

    /**
     * Closes the socket, which ends a blocked read or write on it.
     */
    public void cancel() {
        canceled = true;
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public Response execute() throws IOException {
        HttpUrl url = request.url;
        Socket socket = url.isHttps()
                ? SSLSocketFactory.getDefault().createSocket(url.host, url.port)
                : new Socket(url.host, url.port);
        this.socket = socket;
        try {
            if (canceled) {
                throw new IOException("Canceled");
            }
            socket.setSoTimeout(10000);
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            StringBuilder head = new StringBuilder();
            head.append(request.method).append(' ').append(url.encodedPath).append(" HTTP/1.1\r\n");
            head.append("Host: ").append(url.hostHeader()).append("\r\n");
            String[] namesAndValues = request.headers.namesAndValues;
            for (int i = 0; i < namesAndValues.length; i += 2) {
                head.append(namesAndValues[i]).append(": ").append(namesAndValues[i + 1]).append("\r\n");
            }
            if (request.body != null) {
                head.append("Content-Length: ").append(request.body.length).append("\r\n");
            }
            head.append("\r\n");
            long sentRequestAtMillis = System.currentTimeMillis();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (request.body != null) {
                out.write(request.body);
            }
            out.flush();

            // "HTTP/1.1 200 OK": the version, a three-digit code and the message after it.
            String statusLine = readLine(in);
            int code = -1;
            if (statusLine.startsWith("HTTP/1.") && statusLine.length() >= 12) {
                try {
                    code = Integer.parseInt(statusLine.substring(9, 12));
                } catch (NumberFormatException ignored) {
                }
            }
            if (code < 0) {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            Protocol protocol = statusLine.startsWith("HTTP/1.0") ? Protocol.HTTP_1_0 : Protocol.HTTP_1_1;
            String message = statusLine.length() > 13 ? statusLine.substring(13) : "";
            List<String> fields = new ArrayList<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw new ProtocolException("Unexpected header: " + line);
                }
                fields.add(line.substring(0, colon).trim());
                fields.add(line.substring(colon + 1).trim());
            }
            Headers headers = new Headers(fields.toArray(new String[0]));

            String contentLength = headers.get("Content-Length");
            long size = code == 101 || contentLength == null ? 0 : Long.parseLong(contentLength);
            DataBuffer buffer = new DataBuffer();
            byte[] chunk = new byte[8192];
            for (long left = size; left > 0; ) {
                int read = in.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (read == -1) {
                    throw new EOFException("body ended after " + (size - left) + " of " + size + " bytes");
                }
                buffer.write(chunk, 0, read);
                left -= read;
            }
            HandshakeInfo handshake = socket instanceof SSLSocket ? new HandshakeInfo(((SSLSocket) socket).getSession()) : null;
            Response response = new Response(request, protocol, message, code, handshake, headers,
                    new SizedSource(size, buffer), null, null, null, null,
                    sentRequestAtMillis, System.currentTimeMillis(), null, CacheControlInfo.DEFAULT);
            if (code != 101) {
                socket.close();
            }
            return response;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    // One header line without its CRLF; the stream ending first is an EOFException.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new EOFException("unexpected end of stream");
            }
            line.write(b);
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The client settings a call runs under.
     */
    public static final class Client {
        public final HttpCall dispatcher = new HttpCall(3);
    }
}
