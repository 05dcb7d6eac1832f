/*
 * Fetches one page from the switch and returns its HTTP status and whole body, read as UTF-8, as a
 * Response. The page path is resolved against the peer URL, the optional header table is copied
 * onto the connection, and the connection is disconnected in every case. sendWithRetry repeats
 * send after an IOException.
 */
package com.obroren.web.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

public class Request
{
    private final static int MAX_TRIES = 3;

    private final String page;
    private final Hashtable headers;

    public Request(String page, Hashtable headers)
    {
        this.page = page;
        this.headers = headers;
    }

    public Response send(URL peerUrl) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(peerUrl, page).openConnection();
        try {
            if (headers != null) {
                // The raw Hashtable's keys and values must be Strings, or the casts throw
                // ClassCastException.
                for (Object o : headers.entrySet()) {
                    Map.Entry header = (Map.Entry) o;
                    conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
                }
            }
            int status = conn.getResponseCode();
            // From status 400 up the body comes from the error stream, which may be null and then
            // gives an empty body, so HTTP errors return a Response rather than throw.
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                String data = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new Response(status, data);
            }
        }
        finally {
            conn.disconnect();
        }
    }

    public Response sendWithRetry(URL peerUrl) throws IOException
    {
        for (int tries = 1; ; tries++) {
            try {
                return send(peerUrl);
            }
            catch (IOException e) {
                // Only the third attempt's exception is rethrown; earlier failures are dropped.
                if (tries == MAX_TRIES) {
                    throw e;
                }
            }
        }
    }
}
