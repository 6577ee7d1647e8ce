/*
 * Each instance runs one request, since an AsyncTask executes once. doInBackground sets 10 s
 * connect and read timeouts and writes the form body only for POST. It reads the body from the
 * input stream for statuses below 400 and from the error stream otherwise. The connection is
 * disconnected on both the success and the failure path.
 */
package com.android.g.sdk.m.p.util.http;

import android.os.AsyncTask;

import com.android.g.sdk.m.p.util.Logger;
import com.android.g.sdk.m.p.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one request off the main thread and hands the response to the callback on the main
 * thread. With post the request's params are sent form-encoded in UTF-8, else the url is fetched
 * with GET. The callback always gets a response: status -1 and an empty body when the connection
 * fails.
 */
public class HttpClient extends AsyncTask<HttpRequest, Void, HttpResponse> {

    public interface ResponseCallback {
        void onResponse(HttpResponse response);
    }

    private final boolean post;
    private final ResponseCallback callback;

    public HttpClient(boolean post, ResponseCallback callback) {
        this.post = post;
        this.callback = callback;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... requests) {
        // Only the first request is used; callers pass exactly one to execute.
        HttpRequest request = requests[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (post) {
                // The form is encoded before the method is set, so an encoding failure lands in
                // the IOException branch before anything is sent.
                byte[] form = encodeForm(request.getParams()).getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                out.close();
            }
            int status = connection.getResponseCode();
            // A status of 400 or more carries its body on the error stream, which can be null; the
            // empty-body fallback below covers that case.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in != null ? StreamUtil.readString(in) : "");
        } catch (IOException e) {
            Logger.debug("HttpClient", "request failed " + e);
            return new HttpResponse(-1, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        callback.onResponse(response);
    }

    private static String encodeForm(Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // An ampersand goes before every pair but the first, and a null value is encoded
                // as empty: a=1 followed by b=null gives a=1&b=.
                if (form.length() > 0) {
                    form.append('&');
                }
                Object value = param.getValue();
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value != null ? String.valueOf(value) : "", "UTF-8"));
            }
        }
        return form.toString();
    }
}
