/*
 * Each call starts its own thread, which form-encodes the map, POSTs it, reads the whole reply as
 * UTF-8 and passes it to the callback on that same thread. Any exception ends in callback(null),
 * including an HTTP status of 400 or more, since HttpURLConnection throws from getInputStream
 * then.
 */
package com.lansabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * POSTs a form on a worker thread and hands the reply's body to the callback, or null when the
 * request fails.
 */
public class HttpUtil {
    public static void post(final String url, final Map<String, String> params, final HttpUtilCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // Key and value are encoded separately and joined by '&': {name="a b&c"}
                    // becomes name=a+b%26c, as SdkTest checks; an empty map sends an empty body,
                    // and a null value throws, giving null.
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body must be written and closed before getInputStream sends the request
                    // and waits for the reply.
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();

                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int readLen;
                    while ((readLen = is.read(buff)) != -1) {
                        reply.write(buff, 0, readLen);
                    }
                    is.close();
                    conn.disconnect();
                    callback.call(reply.toString("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.call(null);
                }
            }
        }).start();
    }
}
