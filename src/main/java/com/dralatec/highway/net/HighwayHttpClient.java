/*
 * Sends one JSON POST with ten-second connect and read timeouts, encoded as UTF-8. It returns an
 * Apache HttpResponse holding the status, the reason phrase and the whole body in memory. The
 * connection is disconnected in every case, including when writing or reading throws, and any
 * IOException goes on to the caller.
 */
package com.dralatec.highway.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;

/**
 * Posts JSON over HTTP. The answer's body is read whole, so its entity can still be read after the
 * connection is closed.
 */
public class HighwayHttpClient {
    private static final int TIMEOUT_MILLIS = 10000;

    public static HttpResponse post(JSONObject postData, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStream out = connection.getOutputStream();
            out.write(postData.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Statuses from 400 up are read from the error stream, because getInputStream would
            // throw for them. This way an error body, such as a 500's "{}", still reaches the
            // caller.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null when there is no body, and that case leaves the
            // entity empty.
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }

            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            // The entity is labelled JSON whatever content type the server sent.
            response.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.APPLICATION_JSON));
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
