/*
 * Blocking HTTP helpers that return the whole response body as a String, or null when the status
 * is not 200 or any step throws. The exception is printed, not rethrown. Both read the body byte
 * by byte into a buffer, decode it with the platform default charset and always disconnect in
 * finally. They must run off the main thread, as LoginTask does.
 */
package com.Velvifen.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    public static String httpGet(String link) {
        HttpURLConnection c = null;
        String result = null;
        try {
            URL u = new URL(link);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            // GET allows 10 seconds each to connect and to read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setUseCaches(false);
            if (c.getResponseCode() == 200) {
                InputStream is = c.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int in;
                while ((in = is.read()) != -1)
                    baos.write(in);
                byte[] response = baos.toByteArray();
                result = new String(response);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (c != null)
                c.disconnect();
        }
        return result;
    }

    public static String httpPost(String link, String post) {
        HttpURLConnection c = null;
        String result = null;
        try {
            URL u = new URL(link);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            // POST allows only 3 seconds each, so a slow server yields null, which LoginTask
            // reports as no network.
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setUseCaches(false);
            byte[] postData = post.getBytes("UTF-8");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the UTF-8 byte count rather than the character count; "é" counts as 2.
            c.setRequestProperty("Content-Length", Integer.toString(postData.length));
            c.setRequestProperty("User-Agent", "MpegTV/Player");
            c.setDoInput(true);
            c.setDoOutput(true);
            c.getOutputStream().write(postData);
            // Reading the response code sends the request; any status other than 200 leaves result
            // null.
            if (c.getResponseCode() == 200) {
                InputStream is = c.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int in;
                while ((in = is.read()) != -1)
                    baos.write(in);
                byte[] response = baos.toByteArray();
                result = new String(response);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (c != null)
                c.disconnect();
        }
        return result;
    }
}
