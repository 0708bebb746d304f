/*
 * Builds a URL from the protocol, host, port and the request's command, and sends the parameters
 * as a query string for GET or as a form body for POST. It reads the whole answer into a
 * ResponseAnalyzer. Failures become HttpException, except an interrupt of the calling thread,
 * which becomes HttpInterruptException so that a stopped search ends instead of counting the
 * interrupt as an empty address.
 */
package clusterlist.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests to one web manager over HTTP or HTTPS.
 */
public class HttpConnection {
    /** Connect timeout, short so that a search over dead addresses moves on. */
    static final int CONNECT_TIMEOUT = 2000;
    /**
     * Read timeout in milliseconds, applied to each blocking read.
     */
    static final int READ_TIMEOUT = 10000;

    private final String host;
    private final int port;
    private final String protocol;

    public HttpConnection(String host, int port, String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    /**
     * Sends the request and reads the answer.
     *
     * @throws HttpException the exchange failed or the answer was no success
     * @throws HttpInterruptException the calling thread was interrupted
     */
    public ResponseAnalyzer sendRequest(RequestBody request) throws HttpException {
        checkInterrupted();
        // An IPv6 literal needs brackets in a URL, e.g. ::1 becomes [::1]; a host already
        // bracketed is left alone.
        String address = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        String query = request.encodeParameters();
        boolean get = request.getRequestMethod() == RequestBody.METHOD_GET;
        String url = protocol + "://" + address + ":" + port + "/" + request.getCommand()
                + (get && query.length() > 0 ? "?" + query : "");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (!get) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 is turned into an IOException, so the catch below reports it like
            // a broken exchange.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
            return new ResponseAnalyzer(body.toString(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            // If the thread was interrupted by the time the exchange failed, the interrupt is
            // reported instead of the failure.
            checkInterrupted();
            throw new HttpException(url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike.
                conn.disconnect();
            }
        }
    }

    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new HttpInterruptException("interrupted");
        }
    }
}
