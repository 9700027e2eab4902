/*
 * Wraps HttpURLConnection. Every request passes through url() for the optional server override and
 * open() for the timeouts. read() collects the reply as UTF-8 text and then disconnects, so each
 * connection serves exactly one request.
 */
package zenvafen.doing.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP requests of the app's servers. The system property "doing.server" (for example
 * http://127.0.0.1:8765), when set, replaces the scheme and host of every URL the app requests;
 * unset, the URLs stay as written.
 */
public class HttpUtils {

    public static String url(String url) {
        String server = System.getProperty("doing.server");
        if (server == null || server.isEmpty())
            return url;
        // Only a lowercase scheme followed by :// and the host (with any port) is replaced; the
        // path and query are kept. Trailing slashes are first stripped from the server value, so
        // the path's own leading slash is not doubled. A URL that does not start this way is
        // returned unchanged.
        return url.replaceFirst("^[a-z]+://[^/]+", server.replaceAll("/+$", ""));
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
        // Both timeouts are 10 seconds. When one expires, the call throws an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /** GETs the URL and returns the reply body. */
    public static String get(String url) throws IOException {
        return read(open(url));
    }

    /** POSTs an application/x-www-form-urlencoded body and returns the reply body. */
    public static String post(String url, String formBody) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The stream is closed before read() asks for the response code, so the whole body is
            // sent first.
            out.write(formBody.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** POSTs the keys with their values, URL-encoded. */
    public static String post(String url, String[] keys, String[] values) throws IOException {
        StringBuilder body = new StringBuilder();
        // values must have at least keys.length entries, and a null value is sent as the text
        // null. Example: keys {a, b c} with values {1, x&y} give a=1&b+c=x%26y.
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                body.append('&');
            body.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
        }
        return post(url, body.toString());
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Statuses of 400 and above are read from the error stream, so the caller gets the
        // server's error body instead of an exception. The error stream can be null, and
        // try-with-resources skips closing a null resource.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A null stream or an empty body gives an empty string.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            // The connection is dropped even when reading throws.
            connection.disconnect();
        }
    }
}
