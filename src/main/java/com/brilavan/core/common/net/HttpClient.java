/*
 * Fetches a URL with a GET and returns the whole response body as UTF-8 text in a Response. A
 * status other than 200, or any exception, gives a Response whose body is null instead of
 * throwing, so callers test getBody() for null.
 */
package com.brilavan.core.common.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain GET. The answer's body is null when the request fails or the server does not answer 200.
 */
public class HttpClient {

    /**
     * In milliseconds, so 15 s. It is set separately for connecting and for reads, so a slow
     * answer can take longer than this in total.
     */
    private static final int TIMEOUT = 15000;

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public Response get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Checked before the stream is opened, so the body of an error answer is never read
            // and the caller sees only null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Response(null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop; each chunk of up to
            // 4096 bytes is appended in order.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new Response(out.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(null);
        } finally {
            // Runs after every return above, including the ones with a null body.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
